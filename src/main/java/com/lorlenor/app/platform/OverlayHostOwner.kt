/*
 * Supplies lifecycle, saved-state and ViewModel owners for a view hosted without an Activity,
 * driving the lifecycle by hand. Construction attaches the saved-state registry, restores it with
 * no saved state, and moves to CREATED. onAttached then advances to RESUMED. destroy steps back
 * through pause, stop and destroy before clearing the ViewModelStore.
 */
package com.lorlenor.app.platform

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * 为非 Activity 的 [androidx.compose.ui.platform.ComposeView] 提供它要求在 attach 时拥有的三个 owner。
 * 生命周期状态是手动推进的：attach 时推到 [Lifecycle.State.RESUMED]，destroy 时逐级回退到 DESTROYED。
 */
internal class OverlayHostOwner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)

    private val savedStateRegistryController = SavedStateRegistryController.create(this)

    private val store = ViewModelStore()

    init {
        // performAttach requires the lifecycle to still be INITIALIZED, so both calls come before
        // ON_CREATE.
        savedStateRegistryController.performAttach()
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.INITIALIZED
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry

    override val viewModelStore: ViewModelStore get() = store

    fun onAttached() {
        // Once the state is STARTED, later calls do nothing, so ON_START and ON_RESUME fire only
        // once.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    fun destroy() {
        // Each event is sent only when the current state allows it, so destroy works from CREATED
        // or RESUMED. runCatching swallows any exception, so store.clear() still runs.
        runCatching {
            if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            }
            if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }
            if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            }
        }
        store.clear()
    }
}
