package com.lorlenor.shared.domain.model

/** 解析结果。 */
data class ChartParseResult(
    val chart: KnitChart?,
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    val sourceDsl: String = "",
)
