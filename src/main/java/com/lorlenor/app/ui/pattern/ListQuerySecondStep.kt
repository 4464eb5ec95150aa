/*
 * Packs the category id, membership map, browse tab and stash ids unchanged into a Quadruple for
 * query assembly.
 */
package com.lorlenor.app.ui.pattern

internal class ListQuerySecondStep {
   suspend operator fun invoke(catId: String?, mem: Map<String, Set<String>>, tab: PatternBrowseTab, stash: Set<String>): PatternListViewModel.Quadruple<String?, Map<String, Set<String>>, PatternBrowseTab, Set<String>> {
      return PatternListViewModel.Quadruple(catId, mem, tab, stash);
   }
}
