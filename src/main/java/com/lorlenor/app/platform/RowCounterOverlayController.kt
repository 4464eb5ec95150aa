/*
 * Keeps at most one overlay window. show adds a ComposeView to the WindowManager with its own
 * lifecycle host, and hide removes it and destroys that host. The view draws
 * KnitRowCounterSession's snapshot and sends add-row and complete clicks back to the session.
 * Dragging moves the window by changing its layout params. The two fields are the only state, and
 * view doubles as the showing flag.
 */
package com.lorlenor.app.platform

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.lorlenor.app.ui.tools.KnitRowCounterHud
import com.lorlenor.app.ui.tools.KnitRowCounterSession

/** System overlay window (TYPE_APPLICATION_OVERLAY) that shows the row counter HUD over other apps; drag to move. */
object RowCounterOverlayController {
    private var view: ComposeView? = null
    private var owner: OverlayHostOwner? = null

    @SuppressLint("ClickableViewAccessibility")
    fun show(context: Context) {
        // Calling show while an overlay is up does nothing.
        if (view != null) return
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; FLAG_NOT_FOCUSABLE
        // leaves key input to whatever is underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 24
            y = 200
        }
        // A ComposeView needs lifecycle, ViewModel-store and saved-state owners in its view tree,
        // and a window outside any activity has none, so OverlayHostOwner supplies all three.
        val host = OverlayHostOwner()
        val composeView = ComposeView(context).apply {
            setViewTreeLifecycleOwner(host)
            setViewTreeViewModelStoreOwner(host)
            setViewTreeSavedStateRegistryOwner(host)
            setContent {
                val snap by KnitRowCounterSession.snapshot.collectAsStateWithLifecycle()
                // Without a session snapshot the overlay draws nothing but stays attached.
                val s = snap ?: return@setContent
                MaterialTheme {
                    Surface(
                        modifier = Modifier.pointerInput(Unit) {
                            // params is the same object given to addView, so adding each drag
                            // delta to it and calling updateViewLayout moves the window.
                            detectDragGestures { _, drag ->
                                params.x += drag.x.toInt()
                                params.y += drag.y.toInt()
                                view?.let { wm.updateViewLayout(it, params) }
                            }
                        },
                        shape = MaterialTheme.shapes.medium,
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
            }
        }
        view = composeView
        owner = host
        wm.addView(composeView, params)
        host.onAttached()
    }

    fun hide() {
        // view is cleared first, so isShowing turns false and a repeat hide does nothing, even if
        // removeView throws; runCatching swallows that.
        val v = view ?: return
        view = null
        runCatching {
            (v.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v)
        }
        owner?.destroy()
        owner = null
    }

    fun isShowing(): Boolean = view != null
}
