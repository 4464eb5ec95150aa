package com.lorlenor.app.ui.components

/**
 * One row of the top bar's overflow menu, contributed by a screen.
 * [dividerBefore] asks for a divider to be drawn above this entry.
 */
data class TopBarMenuEntry(
    val label: String,
    val dividerBefore: Boolean = false,
    val onClick: () -> Unit,
) {
    /**
     * The form some screens use, naming the click [action]. The overflow menu closes before every
     * entry's action runs, whatever [closesAfterAction] says.
     */
    constructor(label: String, closesAfterAction: Boolean = true, action: () -> Unit, dividerBefore: Boolean = false) :
        this(label, dividerBefore, action)
}
