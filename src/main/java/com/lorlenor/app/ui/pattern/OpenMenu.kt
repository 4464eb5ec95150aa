/*
 * Opens a pattern's menu by storing its id in the shared state that CloseMenu later resets to
 * null.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.runtime.MutableState

internal class OpenMenu(
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { menuForId.value = pattern.id }
}
