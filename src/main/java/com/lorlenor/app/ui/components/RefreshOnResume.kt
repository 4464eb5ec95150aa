package com.lorlenor.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Invokes [onResume] each time the host lifecycle transitions to `RESUMED`.
 *
 * The latest [onResume] is captured via [rememberUpdatedState] so callers do
 * not need to stabilize the lambda themselves.
 */
@Composable
fun RefreshOnResume(onResume: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer reads this delegate at event time, so a new lambda takes effect without
    // re-registering.
    val latestOnResume by rememberUpdatedState(onResume)

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                latestOnResume()
            }
        }
        // A newly added observer is brought up to the current state, so an already-resumed owner
        // fires onResume once right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose or owner change stops stale callbacks and keeps the
        // owner from holding this composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
