/*
 * Turns each emitted list of yarns into a sorted list of distinct brand names and emits it to the
 * wrapped downstream collector.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal class BrandsCollector(
    private val downstream: FlowCollector<List<String>>
) : FlowCollector<List<Yarn>> {
    override suspend fun emit(value: List<Yarn>) {
        // Null and blank brands are skipped, and the sort is case-sensitive, so "Zeta" comes
        // before "alpha".
        downstream.emit(
            value
                .mapNotNull { it.brand?.trim()?.takeIf(String::isNotBlank) }
                // Duplicates are dropped ignoring case, keeping the first spelling.
                .distinctBy {
                    it.lowercase(
                        Locale.ROOT
                    )
                }
                .sorted()
        )
    }
}
