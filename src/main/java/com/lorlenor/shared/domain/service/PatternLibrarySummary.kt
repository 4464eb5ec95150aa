/*
 * Holds the figures PatternLibrarySummaryBuilder derives from non-draft patterns: counts,
 * formatted leading labels, liked titles and at most eight style slices.
 */
package com.lorlenor.shared.domain.service

data class PatternLibrarySummary(
    val totalCount: Int,
    val knittedCount: Int,
    val notKnittedCount: Int,
    val topStyle: String?,
    val topDesigner: String?,
    val topSeason: String?,
    val topDifficulty: String?,
    val topMethod: String?,
    val mostUsedLabel: String?,
    val favorites: List<String>,
    val styleSlices: List<PatternStatSlice>
)
