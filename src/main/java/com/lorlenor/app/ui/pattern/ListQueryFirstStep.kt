/*
 * Packs the filter, sort mode and search text unchanged into a Triple for later query assembly.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.PatternFilter

internal class ListQueryFirstStep {
   suspend operator fun invoke(filter: PatternFilter, sort: PatternSortMode, q: String): Triple<PatternFilter, PatternSortMode, String> {
      return Triple(filter, sort, q);
   }
}
