/*
 * Android support for the row counter: a short alert tone, a Compose effect that hides the system
 * bars, and the floating overlay with its permission check. The overlay functions get a context
 * from appContextOrNull and return false, do nothing or report Unavailable when there is none.
 * Showing the overlay needs an active KnitRowCounterSession snapshot and the draw-over-apps
 * permission, which openRowCounterOverlayPermissionSettings lets the user grant; show, hide and
 * the showing check all go through RowCounterOverlayController.
 */
package com.lorlenor.app.platform

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorlenor.app.LorlenorApplication
import com.lorlenor.app.ui.tools.KnitRowCounterSession
import com.lorlenor.shared.platform.ActivityHolder

fun playRowCounterAlertSound() {
    // Any failure while creating or starting the tone is swallowed, so the alert is silently
    // skipped.
    runCatching {
        // Volume 80 on the notification stream; the tone lasts 180 ms.
        val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        toneGen.startTone(ToneGenerator.TONE_PROP_ACK, 180)
        // Release is posted to the main thread 250 ms later, giving the 180 ms tone time to finish
        // first.
        Handler(Looper.getMainLooper()).postDelayed({
            toneGen.release()
        }, 250)
    }
}

/** 计行器 Zen：隐藏系统栏，退出时恢复。 */
@Composable
fun RowCounterZenEffect(enabled: Boolean) {
    val activity = ActivityHolder.get() as? ComponentActivity
    DisposableEffect(enabled, activity) {
        // When the effect is disabled or no ComponentActivity is held, the bars are left alone and
        // disposal does nothing.
        if (!enabled || activity == null) {
            return@DisposableEffect onDispose { }
        }
        val window = activity.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // The old behavior is saved so onDispose can restore it; because enabled and activity are
        // the effect keys, a change to either disposes first and restores the bars.
        val prevBehavior = controller.systemBarsBehavior
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            controller.show(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = prevBehavior
        }
    }
}

fun canDrawRowCounterOverlay(): Boolean {
    val context = appContextOrNull() ?: return false
    return Settings.canDrawOverlays(context)
}

fun openRowCounterOverlayPermissionSettings() {
    val context = appContextOrNull() ?: return
    val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}"),
    )
    // NEW_TASK is needed because the application context, not an activity, starts this screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

fun showRowCounterOverlay(): RowCounterOverlayResult {
    val context = appContextOrNull() ?: return RowCounterOverlayResult.Unavailable
    // With no active session there is nothing to show, so Unavailable is returned before the
    // permission is checked.
    if (KnitRowCounterSession.snapshot.value == null) return RowCounterOverlayResult.Unavailable
    if (!Settings.canDrawOverlays(context)) return RowCounterOverlayResult.NeedPermission
    runCatching {
        RowCounterOverlayController.show(context)
    }.getOrElse {
        RowCounterOverlayController.hide()
        return RowCounterOverlayResult.Unavailable
    }
    return RowCounterOverlayResult.Shown
}

fun hideRowCounterOverlay() {
    RowCounterOverlayController.hide()
}

fun isRowCounterOverlayShowing(): Boolean = RowCounterOverlayController.isShowing()

/**
 * An exception while reading the application instance falls through to the held activity's
 * context; the result is null when neither exists.
 */
private fun appContextOrNull(): Context? =
    runCatching { LorlenorApplication.instance.applicationContext }.getOrNull()
        ?: ActivityHolder.get()?.applicationContext
