/*
 * Closes the menu by writing null into the id state that OpenMenu fills.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.runtime.MutableState

internal class CloseMenu(
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { menuForId.value = null }
}
