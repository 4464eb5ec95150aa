/*
 * Immutable state for a knit row counter screen: raw setup inputs, an optional parse error,
 * display and overlay flags, and an optional snapshot.
 */
package com.lorlenor.app.ui.tools

/**
 * The inputs stay unparsed strings; the defaults start in Setup with increase true, no error and
 * no snapshot.
 */
data class KnitRowCounterUiState(
    val phase: KnitRowCounterPhase = KnitRowCounterPhase.Setup,
    val everyRowsText: String = "",
    val stitchText: String = "",
    val timesText: String = "",
    val increase: Boolean = true,
    val parseError: String? = null,
    val displayMode: KnitRowCounterDisplayMode = KnitRowCounterDisplayMode.Normal,
    val overlayNeedsPermission: Boolean = false,
    val snapshot: KnitRowCounterSnapshot? = null,
)
