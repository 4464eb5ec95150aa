package com.lorlenor.app.ui.components

/**
 * onClick defaults to a no-op, so parent rows can omit it.
 */
data class ListContextAction(
    val label: String,
    val destructive: Boolean = false,
    /** Checkbox checked state; `null` = no checkbox (plain action). */
    val checked: Boolean? = null,
    /** Non-null = parent row with nested actions. */
    val children: List<ListContextAction>? = null,
    val onClick: () -> Unit = {},
)
