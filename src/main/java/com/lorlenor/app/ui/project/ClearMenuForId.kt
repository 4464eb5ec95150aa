/*
 * Resets the shared menu id state to null, undoing what SetMenuForId stores.
 */
package com.lorlenor.app.ui.project

import androidx.compose.runtime.MutableState

internal class ClearMenuForId(
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuForId.value = null
    }
}
