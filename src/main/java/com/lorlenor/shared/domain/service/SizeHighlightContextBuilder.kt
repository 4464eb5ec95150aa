/*
 * Builds the highlight context for one chosen size: labels in SizeNumberHighlighter order, the
 * chosen size's primary numbers paired with their measure, and every other size's numbers as an
 * exclusion set.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.PatternSizeEntry

/**
 * 从结构化尺寸条目构建 [SizeHighlightContext]，与 [SizeNumberHighlighter.orderedLabels] 顺序一致。
 */
object SizeHighlightContextBuilder {

    fun build(
        entries: List<PatternSizeEntry>,
        selectedLabel: String,
        yarnHint: String = "",
    ): SizeHighlightContext {
        val orderedLabels = SizeNumberHighlighter.orderedLabels(entries)
        // Labels match after trimming and uppercasing, so " m" selects entries labelled "M".
        val selKey = selectedLabel.trim().uppercase()
        val measures = entries
            .filter { it.label.trim().uppercase() == selKey }
            .mapNotNull { e ->
                val num = SizeNumberHighlighter.extractPrimaryNumber(e.value) ?: return@mapNotNull null
                SizeHighlightContext.MeasureValue(
                    e.measure.ifBlank { "尺寸" },
                    num,
                )
            }
        // A number shared by the chosen and another size appears in both measures and exclude.
        val exclude = entries
            .filter { it.label.trim().uppercase() != selKey }
            .mapNotNull { SizeNumberHighlighter.extractPrimaryNumber(it.value) }
            .toSet()
        return SizeHighlightContext(
            orderedLabels,
            selectedLabel,
            measures,
            exclude,
            yarnHint.trim(),
        )
    }
}
