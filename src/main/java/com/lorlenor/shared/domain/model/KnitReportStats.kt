/*
 * Immutable summary of knitting activity for one labelled period; nullable fields hold figures
 * that may be absent, while the counts, lists and share text are always present.
 */
package com.lorlenor.shared.domain.model

data class KnitReportStats(
    val periodLabel: String,
    val projectCount: Int,
    val categoryCounts: List<CountItem>,
    val estimatedCostYuan: Double?,
    val yarnUsedGrams: Double?,
    val topColor: String?,
    val longestProjectName: String?,
    val longestProjectDays: Int?,
    val avgSatisfaction: Double?,
    val satisfactionRatedCount: Int,
    val highlightNames: List<String>,
    val pages: List<ReportPage>,
    val shareText: String,
)
