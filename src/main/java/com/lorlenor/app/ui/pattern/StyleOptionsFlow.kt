/*
 * Wraps a pattern-list flow so that, on collection, each emitted list becomes sorted, deduplicated
 * style options via StyleOptionsCollector.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StyleOptionsFlow(private val upstream: Flow<List<Pattern>>) : Flow<List<String>> {
   public override suspend fun collect(collector: FlowCollector<List<String>>) {
      this.upstream.collect(StyleOptionsCollector(collector));
   }
}
