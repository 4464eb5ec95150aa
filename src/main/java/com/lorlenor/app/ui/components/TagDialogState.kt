/*
 * Tag dialog states: Closed, Add, Edit carrying the original name, and ConfirmDelete carrying the
 * target name.
 */
package com.lorlenor.app.ui.components

internal sealed class TagDialogState {
    data object Closed : TagDialogState()
    data object Add : TagDialogState()
    data class Edit(val from: String) : TagDialogState()
    data class ConfirmDelete(val name: String) : TagDialogState()
}
