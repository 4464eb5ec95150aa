/*
 * Unpacks the Triple and Quadruple built by the two earlier steps and merges their seven values,
 * in order, into one PatternListQuery.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.PatternFilter

internal class ListQueryThirdStep {
   suspend operator fun invoke(triple: Triple<PatternFilter, PatternSortMode, String>, quadruple: PatternListViewModel.Quadruple<String?, Map<String, Set<String>>, PatternBrowseTab, Set<String>>): PatternListQuery {
      val (filter, sort, q) = triple;
      val (catId, mem, tab, stash) = quadruple;
      return PatternListQuery(filter, sort, q, catId, mem, tab, stash);
   }
}
