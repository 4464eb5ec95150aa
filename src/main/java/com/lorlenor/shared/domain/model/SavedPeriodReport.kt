package com.lorlenor.shared.domain.model

/** A user-saved period report bundle for reopening inside the app. */
data class SavedPeriodReport(
    val id: String,
    val kind: ReportKind,
    val periodLabel: String,
    val generatedAtMs: Long,
    val shareText: String,
    val pagesJson: String,
)
