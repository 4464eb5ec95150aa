/*
 * Draws a draggable row-counter panel over the app's content, but only while the session's in-app
 * float flag is true and a snapshot exists. It reads both session flows, keeps the panel position
 * and a dialog flag in remembered local state, and passes add-row and complete taps to the
 * session. A long press opens a dialog whose confirm button hides the overlay, then stops the
 * session.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorlenor.app.platform.hideRowCounterOverlay
import kotlin.math.roundToInt

/**
 * Draggable row HUD drawn inside the app UI. Long-press opens confirm-to-stop; nothing stops silently.
 */
@Composable
fun KnitRowCounterInAppFloatHost() {
    // Both flows are collected with the lifecycle, so updates are only gathered while the owner is
    // at least started.
    val floatInApp by KnitRowCounterSession.floatInApp.collectAsStateWithLifecycle()
    val snap by KnitRowCounterSession.snapshot.collectAsStateWithLifecycle()
    // These returns come before the remember calls, so when the panel is hidden its remembered
    // position and dialog flag leave composition and start from their defaults when it shows
    // again.
    if (!floatInApp) return
    val s = snap ?: return

    val density = LocalDensity.current
    var offsetPx by remember {
        // The start point is 12 by 96 dp in pixels, e.g. density 2.75 gives (33, 264); with no
        // key, a later density change does not recompute it.
        mutableStateOf(Offset(12f * density.density, 96f * density.density))
    }
    var showCloseConfirm by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().zIndex(8f), Alignment.TopStart) {
        Surface(
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .offset { IntOffset(offsetPx.x.roundToInt(), offsetPx.y.roundToInt()) }
                    .width(196.dp)
                    .pointerInput(Unit) {
                        // Each drag delta is added to the stored offset; the Unit key keeps this
                        // detector running across recompositions.
                        detectDragGestures { _, drag ->
                            offsetPx =
                                Offset(offsetPx.x + drag.x, offsetPx.y + drag.y)
                        }
                    }
                    .pointerInput(Unit) {
                        // Long press is detected in its own pointerInput, apart from the drag
                        // detector.
                        detectTapGestures(onLongPress = { showCloseConfirm = true })
                    },
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 4.dp,
            shadowElevation = 6.dp,
        ) {
            KnitRowCounterHud(
                snapshot = s,
                compact = true,
                onAddRow = { KnitRowCounterSession.addRow() },
                onComplete = { KnitRowCounterSession.completeChange() },
            )
        }
    }

    if (showCloseConfirm) {
        // Dismissing the dialog or choosing Keep going only clears the flag; the Stop counter
        // button clears it, hides the overlay, then stops the session, in that order.
        AlertDialog(
            onDismissRequest = { showCloseConfirm = false },
            title = { Text("Row counter") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCloseConfirm = false
                        hideRowCounterOverlay()
                        KnitRowCounterSession.stop()
                    },
                ) { Text("Stop counter") }
            },
            dismissButton = {
                TextButton(onClick = { showCloseConfirm = false }) { Text("Keep going") }
            },
        )
    }
}
