/*
 * Pairs a source label with expected and located summary text; no field has a default.
 */
package com.lorlenor.app.ui.pattern

data class SizeHighlightCompareUi(
    val sourceLabel: String,
    val expectedSummary: String,
    val locatedSummary: String,
)
