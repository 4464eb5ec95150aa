/*
 * Bundles the selected browse tab with the progress bucket, audience, color tag and style filter
 * values.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.PatternAudience

internal data class ProjectBrowseFilters(
    val tab: ProjectBrowseTab,
    val progressBucket: ProjectProgressBucket?,
    val audience: PatternAudience?,
    val colorTag: String,
    val style: String,
)
