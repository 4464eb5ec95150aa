package com.lorlenor.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lets a screen contribute entries to the top bar's overflow menu.
 * Parallel to [TopBarOverrideState]: the screen calls [setEntries] with
 * itself as owner and later [clear]s with the same owner; a clear from any
 * other owner leaves the entries in place.
 */
class TopBarOverflowState {
    private var owner: Any? = null
    /**
     * Empty list, never null, means no entries.
     */
    var entries: List<TopBarMenuEntry> by mutableStateOf(emptyList())
        private set

    fun setEntries(owner: Any, value: List<TopBarMenuEntry>) {
        this.owner = owner
        entries = value
    }

    fun clear(owner: Any) {
        // A clear from an owner replaced by a later setEntries is a no-op.
        if (this.owner === owner) {
            this.owner = null
            entries = emptyList()
        }
    }
}
