package com.lorlenor.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds top bar actions set by a single owner.
 * [owner] identifies who last set the actions; [clear] from any other owner
 * leaves the current actions untouched.
 */
class TopBarActionsState {
    /**
     * Compared by identity, not equals; the last caller of setActions owns the actions.
     */
    private var owner: Any? = null

    var actions: List<TopBarAction> by mutableStateOf(emptyList())
        private set

    fun setActions(owner: Any, value: List<TopBarAction>) {
        this.owner = owner
        actions = value
    }

    fun clear(owner: Any) {
        // A stale owner clearing after another owner has set actions leaves them unchanged.
        if (this.owner === owner) {
            this.owner = null
            actions = emptyList()
        }
    }
}
