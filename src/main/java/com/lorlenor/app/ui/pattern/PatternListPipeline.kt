/*
 * Narrows a pattern list by a PatternListQuery in four passes (stash, attribute filter, title
 * text, category), then sorts the result. Each pass returns its input unchanged when its criterion
 * is unset.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.yarn.matchesFilter

internal class PatternListPipeline {
   suspend operator fun invoke(all: List<Pattern>, query: PatternListQuery): List<Pattern> {
      // The stash tab only limits the list when no category is selected.
      val base: List<Pattern> = if (query.browseTab == PatternBrowseTab.Stash && query.catId == null) {
         all.filter { query.stashIds.contains(it.id) };
      } else {
         all;
      }

      val matched: List<Pattern> = if (!query.filter.hasAttributeFilters()) {
         base;
      } else {
         base.filter { it.matchesFilter(query.filter) };
      }

      val queried: List<Pattern> = if (query.text.isBlank()) {
         matched;
      } else {
         // Matching is a case-insensitive substring test on the trimmed text, so " Sock " finds
         // "Wool socks".
         matched.filter { it.title.contains(query.text.trim(), true) };
      }

      val catId: String? = query.catId;
      val byCat: List<Pattern> = if (catId == null) {
         queried;
      } else {
         // Patterns absent from mem count as outside every category.
         queried.filter { query.mem[it.id]?.contains(catId) == true };
      }

      return sortPatterns(byCat, query.sort);
   }
}
