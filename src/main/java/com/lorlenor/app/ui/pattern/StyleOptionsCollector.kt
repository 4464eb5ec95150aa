package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each pattern list into one sorted, case-insensitively de-duplicated list of style options.
 */
internal class StyleOptionsCollector(private val collector: FlowCollector<List<String>>) : FlowCollector<List<Pattern>> {
   public override suspend fun emit(value: List<Pattern>) {
      val custom: ArrayList<String> = ArrayList();

      for (pattern in value) {
         val trimmed: String? = pattern.style?.trim();
         // Null, empty and whitespace-only styles are skipped.
         if (trimmed != null && !trimmed.isBlank()) {
            custom.add(trimmed);
         }
      }

      // Presets come first, so a custom style differing only in case is dropped.
      val styles: List<String> = (PatternStylePresets.ALL + custom).distinctBy { it.lowercase() };
      // Ties in PatternStyleOptionOrder fall back to case-sensitive string order.
      val options: List<String> = styles.sortedWith(PatternStyleOptionThenBy(PatternStyleOptionOrder()));
      this.collector.emit(options);
   }
}
