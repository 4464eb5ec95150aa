package com.lorlenor.app.platform

import android.content.Intent
import android.provider.Settings

import com.lorlenor.shared.platform.ActivityHolder

fun openBluetoothSettings() {
    // Does nothing when no activity is held. A failure of the fallback is also ignored, so the
    // caller gets no signal.
    val activity = ActivityHolder.get() ?: return
    // First try the dedicated Bluetooth page; if that can't be opened, fall
    // back to the general settings screen.
    runCatching {
        activity.startActivity(
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        )
    }.onFailure {
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_SETTINGS)
            )
        }
    }
}
