/*
 * Gathers the designer names of each emitted pattern list into a sorted, duplicate-free list and
 * forwards it downstream once per emission.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import java.util.HashSet
import kotlinx.coroutines.flow.FlowCollector

internal class DesignerNamesCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<List<Pattern>> {
    override suspend fun emit(value: List<Pattern>) {
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        // Null, empty or blank names are dropped; names equal ignoring case keep the first
        // spelling met.
        value
            .mapNotNull { it.designer?.trim()?.takeIf { s -> s.isNotBlank() } }
            .forEach { d ->
                val key = d.lowercase()
                if (seen.add(key)) out.add(d)
            }
        downstream.emit(out.sorted())
    }
}
