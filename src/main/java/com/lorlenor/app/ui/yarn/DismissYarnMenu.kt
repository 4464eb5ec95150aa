/*
 * Parameterless callback that hands null to setMenuForId along with its menu-id state.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState

private class DismissYarnMenu(
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = setMenuForId(menuForId, null)
}
