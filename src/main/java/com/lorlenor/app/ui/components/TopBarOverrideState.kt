package com.lorlenor.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lets a caller replace the top bar's title and back-tap behaviour with
 * its own. Owner-tracked so an owner can [clear] itself without wiping
 * an override that another owner has set since.
 */
class TopBarOverrideState {
    /**
     * Plain field, not Compose state: only title and onBack drive recomposition.
     */
    private var owner: Any? = null
    var title: String? by mutableStateOf(null)
        private set
    var onBack: (() -> Unit)? by mutableStateOf(null)
        private set

    fun set(owner: Any, title: String, onBack: () -> Unit) {
        this.owner = owner
        this.title = title
        this.onBack = onBack
    }

    fun clear(owner: Any) {
        // Both fields reset together, and set writes both, so they always come from the same
        // owner.
        if (this.owner === owner) {
            this.owner = null
            title = null
            onBack = null
        }
    }
}
