package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.ParsedYarnInfo
import com.lorlenor.shared.domain.model.PatternSizeEntry

/**
 * Every field defaults to empty, so a partial parse can be built by naming only the fields it
 * found.
 */
data class PatternParseResult(
    val yarnItems: List<ParsedYarnInfo> = emptyList(),
    val yarnText: String = "",
    val gaugeText: String = "",
    val sizes: List<PatternSizeEntry> = emptyList(),
    val structurePoints: List<String> = emptyList(),
    val structureNotes: String = "",
    val stitchTags: List<String> = emptyList(),
    val designer: String = "",
    val style: String = "",
    val seasonLabel: String = "",
    val colorFamilies: List<String> = emptyList(),
    val rawByKind: Map<PatternParseRegionKind, String> = emptyMap(),
) {
    // Falls back to the non-blank summary lines of the parsed yarn items when no yarn text is set.
    fun resolvedYarnText(): String {
        // isBlank also treats whitespace-only yarnText as unset.
        if (yarnText.isBlank()) {
            // Blank summary lines are dropped so no empty lines appear; with no items the result
            // is empty.
            return yarnItems.map { it.summaryLine() }.filter { it.isNotBlank() }.joinToString("\n")
        }
        return yarnText
    }

    // Falls back to the structure points, one per line, when no structure notes are set.
    fun resolvedStructureNotes(): String =
        if (structureNotes.isBlank()) structurePoints.joinToString("\n") else structureNotes
}
