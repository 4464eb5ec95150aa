package com.lorlenor.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds top bar actions set by a single owner.
 * [owner] identifies who last set the actions; [clear] from any other owner
 * leaves the current actions untouched.
 */
class TopBarActionsBeforeOverflowState {
    /**
     * Compared by identity, not equals; a later setActions always takes over ownership.
     */
    private var owner: Any? = null

    var actions: List<TopBarAction> by mutableStateOf(emptyList())
        private set

    fun setActions(owner: Any, value: List<TopBarAction>) {
        this.owner = owner
        actions = value
    }

    fun clear(owner: Any) {
        // A screen leaving after another has set actions must not wipe the newer ones.
        if (this.owner === owner) {
            this.owner = null
            actions = emptyList()
        }
    }
}
