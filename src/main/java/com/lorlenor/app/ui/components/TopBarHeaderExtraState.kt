package com.lorlenor.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lets a screen contribute extra composable content to the top bar's
 * header area.
 *
 * Owner-tracked: a screen calls `set(this, content)` and later
 * `clear(this)`; a clear from any other owner leaves the content in place.
 */
class TopBarHeaderExtraState {
    /**
     * Plain field, not Compose state: only content drives recomposition; owner just gates clear.
     */
    private var owner: Any? = null
    var content: (@Composable () -> Unit)? by mutableStateOf(null)
        private set

    fun set(owner: Any, value: @Composable () -> Unit) {
        this.owner = owner
        content = value
    }

    fun clear(owner: Any) {
        // Identity, not equals, so an owner that merely equals the current one cannot clear it.
        if (this.owner === owner) {
            this.owner = null
            content = null
        }
    }
}
