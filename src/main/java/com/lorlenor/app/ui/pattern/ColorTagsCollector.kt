/*
 * Splits every pattern's color tags into one sorted list of distinct tags, rebuilt from scratch
 * for each upstream emission and passed downstream.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import java.util.HashSet
import kotlinx.coroutines.flow.FlowCollector

internal class ColorTagsCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<List<Pattern>> {
    override suspend fun emit(value: List<Pattern>) {
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        value
            .flatMap { (it.colorTags ?: "").split(",", "，", "、") }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { t ->
                val key = t.lowercase()
                // Matching ignores case but the first spelling seen is kept, so "Red，red" yields
                // only "Red".
                if (seen.add(key)) out.add(t)
            }
        downstream.emit(out.sorted())
    }
}
