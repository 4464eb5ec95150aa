/*
 * Bundles a counter's phase, parse error text, display mode and overlay-permission flag.
 */
package com.lorlenor.app.ui.tools

internal data class CounterMeta(
    val phase: KnitRowCounterPhase,
    val parseError: String?,
    val displayMode: KnitRowCounterDisplayMode,
    val overlayNeedsPermission: Boolean,
)
