package com.lorlenor.app.ui.components

/**
 * One row of the top bar's overflow menu, contributed by a screen.
 * [dividerBefore] asks for a divider to be drawn above this entry.
 */
data class TopBarMenuEntry(
    val label: String,
    val dividerBefore: Boolean = false,
    val onClick: () -> Unit,
)
