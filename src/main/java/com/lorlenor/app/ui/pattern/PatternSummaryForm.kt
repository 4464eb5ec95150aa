/*
 * Holds the editable summary fields for a pattern. Every field defaults to an empty string, and
 * yarnWeight stays null until one is chosen.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.YarnWeight

data class PatternSummaryForm(
    val title: String = "",
    val stitchTags: String = "",
    val structureNotes: String = "",
    val yarnWeight: YarnWeight? = null,
    val fiberKeywords: String = "",
    val gramsApprox: String = "",
    val colorHint: String = ""
)
