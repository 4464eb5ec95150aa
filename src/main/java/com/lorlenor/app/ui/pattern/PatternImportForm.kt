package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.ParsedYarnInfo
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.model.Season

// Editable form state for the pattern import flow.
data class PatternImportForm(
    val id: String = "",
    val title: String = "",
    val pdfPath: String = "",
    val designer: String = "",
    val style: String = "",
    val season: Season? = null,
    val audience: List<PatternAudience> = emptyList(),
    val difficultyStars: Int = 0,
    val knittedBefore: Boolean = false,
    val colorFamilies: List<String> = emptyList(),
    val yarnItems: List<ParsedYarnInfo> = emptyList(),
    val yarnText: String = "",
    val gaugeText: String = "",
    val sizes: List<PatternSizeEntry> = emptyList(),
    val structurePoints: List<String> = emptyList(),
    val structureNotes: String = "",
    val stitchTags: String = "",
    val imagePaths: List<String> = emptyList(),
    val coverImagePath: String? = null,
    val createdAt: Long = 0
)
