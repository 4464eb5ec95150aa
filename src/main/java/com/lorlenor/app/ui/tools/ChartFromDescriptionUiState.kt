/*
 * Immutable state of the chart-from-description tool: DSL input seeded with the DSL sample, pasted
 * free text, the parsed chart with its errors and warnings, and busy and status flags.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.KnitChart
import com.lorlenor.shared.domain.service.chart.KnitChartDsl

data class ChartFromDescriptionUiState(
    val dslText: String = KnitChartDsl.SAMPLE,
    val freeText: String = "",
    val chart: KnitChart? = null,
    val parseErrors: List<String> = emptyList(),
    val parseWarnings: List<String> = emptyList(),
    val busy: Boolean = false,
    val statusMessage: String? = null,
)
