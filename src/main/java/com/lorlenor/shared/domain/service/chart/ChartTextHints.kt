package com.lorlenor.shared.domain.service.chart

/** 文字编织图的提示（识别不到可没有）。 */
data class ChartTextHints(
    val castOn: Int? = null,
    val inTheRound: Boolean = false,
    val lengthNotes: List<String> = emptyList(),
)
