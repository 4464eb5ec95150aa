package com.lorlenor.shared.domain.model

/**
 * 入库报表统计（报表用）。
 */
data class YarnInboundReportStats(
    val periodLabel: String,
    val yarnCount: Int,
    val totalGrams: Double?,
    val topFiber: String?,
    val topColor: String?,
    val highestPriceYarn: String?,
    val highestPricePer50g: Double?,
    val brandCounts: List<CountItem>,
    val pages: List<ReportPage>,
    val shareText: String,
)
