package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.KnitChart
import com.lorlenor.shared.domain.service.chart.KnitChartDsl

/**
 * Opens on the sample description; chart stays null until one is generated.
 */
data class ChartFromDescriptionUiState(
    val dslText: String = KnitChartDsl.SAMPLE,
    val freeText: String = "",
    val chart: KnitChart? = null,
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
)
