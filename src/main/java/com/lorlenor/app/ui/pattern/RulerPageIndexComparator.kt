/*
 * Orders ruler page states by ascending pageIndex, so equal indexes compare as zero and keep no
 * further ordering.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.ReaderRulerPageState

internal class RulerPageIndexComparator : Comparator<ReaderRulerPageState> {
    override fun compare(a: ReaderRulerPageState, b: ReaderRulerPageState): Int {
        return a.pageIndex.compareTo(b.pageIndex)
    }
}
