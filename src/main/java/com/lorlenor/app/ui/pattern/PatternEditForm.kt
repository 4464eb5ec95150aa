/*
 * Holds the whole editable state of one pattern as an immutable value. The edit view model keeps
 * it in a state flow and replaces it with copies. Several fields are split forms of stored
 * columns, such as colour tags and structure points, and are joined back into text on save.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.KnittingMethod
import com.lorlenor.shared.domain.model.ParsedYarnInfo
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.PatternDifficulty
import com.lorlenor.shared.domain.model.PatternResource
import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.model.Season

/**
 * The defaults describe a blank new pattern. On save, isNew decides whether createdAt is set to
 * now and liked to false, or createdAt is kept and liked is read from the stored pattern.
 */
data class PatternEditForm(
    val id: String = "",
    val title: String = "",
    val pdfPath: String = "",
    val pdfDisplayName: String = "",
    val style: String = "",
    val designer: String = "",
    val knittingMethod: KnittingMethod? = null,
    val season: Season? = null,
    val audience: List<PatternAudience> = emptyList(),
    val difficulty: PatternDifficulty? = null,
    val knittedBefore: Boolean = false,
    val colorFamilies: List<String> = emptyList(),
    val yarnItems: List<ParsedYarnInfo> = emptyList(),
    val yarnText: String = "",
    val gaugeText: String = "",
    val sizes: List<PatternSizeEntry> = emptyList(),
    val structurePoints: List<String> = emptyList(),
    val stitchTags: String = "",
    val imagePaths: List<String> = emptyList(),
    val coverImagePath: String? = null,
    val resources: List<PatternResource> = emptyList(),
    val isDraft: Boolean = false,
    val createdAt: Long = 0L,
    val isNew: Boolean = true,
)
