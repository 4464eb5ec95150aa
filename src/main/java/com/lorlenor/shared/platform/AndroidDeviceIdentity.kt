/*
 * Reports the device's ANDROID_ID as its install id and a manufacturer-plus-model label, with
 * fixed fallbacks when either is unavailable.
 */
package com.lorlenor.shared.platform

import android.content.Context
import android.os.Build
import android.provider.Settings

class AndroidDeviceIdentity(
    context: Context,
) : DeviceIdentity {
    private val appContext = context.applicationContext

    override fun installId(): String {
        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty().trim()

        // A null, blank or failed read of ANDROID_ID yields this same constant, so all such
        // devices share one id.
        return androidId.ifBlank { "android-unknown" }
    }

    override fun label(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val label = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android" }

        return label.take(64)
    }
}
