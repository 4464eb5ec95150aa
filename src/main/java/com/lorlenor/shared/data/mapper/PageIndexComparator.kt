/*
 * Orders reader ruler page states by ascending pageIndex, for sorting calls that take a
 * Comparator.
 */
package com.lorlenor.shared.data.mapper

import com.lorlenor.shared.domain.model.ReaderRulerPageState

internal class PageIndexComparator : Comparator<ReaderRulerPageState> {
    override fun compare(a: ReaderRulerPageState, b: ReaderRulerPageState): Int =
        compareValues(a.pageIndex, b.pageIndex)
}
