/*
 * No-argument callback that passes null to setMenuForId for the held menu-id state.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState

private class DismissGroupMenu(
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = setMenuForId(menuForId, null)
}
