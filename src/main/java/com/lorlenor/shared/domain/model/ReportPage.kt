package com.lorlenor.shared.domain.model

/**
 * One page of a period report.
 */
data class ReportPage(
    val title: String,
    val body: String,
    val footnote: String = "",
)
