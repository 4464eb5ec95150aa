/*
 * Runs a batch of picked images through a full-window editor where each can be cropped and
 * labelled with text before it is added. rememberMarkedImageAddLaunchers stores the picked uris in
 * a state value. While that value is set, ImageMarkupQueue steps through the uris one by one,
 * collecting either the rendered path or, on skip, the original uri. ImageMarkupEditor keeps the
 * crop as four edge insets and the text marks as fractions of the shown image, draws them with
 * CropOverlay and CropHandleDots, and on save maps the marks into the crop before calling
 * ImageMarkupSaver.render. Cancelling drops the whole batch and adds nothing.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import com.lorlenor.app.platform.ImageMarkupSaver
import com.lorlenor.app.platform.ImageTextMark
import com.lorlenor.app.platform.LocalPathImage
import com.lorlenor.app.platform.rememberImageAddLaunchers
import com.lorlenor.app.platform.rememberWindowSizeDp

import kotlinx.coroutines.launch

import kotlin.math.roundToInt

internal const val MinCropFraction = 0.18f

@Composable
fun rememberMarkedImageAddLaunchers(onAddUris: (List<String>) -> Unit): MarkedImageAddLaunchers {
    // Holds the uris from the last pick; null means no editor is open.
    val queue = remember { mutableStateOf<List<String>?>(null) }
    val launchers =
        rememberImageAddLaunchers(
            onImages = { uris ->
                queue.value = uris
            },
        )
    // The editor is shown for as long as a queue is set. Finishing and cancelling both clear it,
    // and onAddUris is skipped when no results came back.
    queue.value?.let { uris ->
        ImageMarkupQueue(
            uris = uris,
            onFinished = { done ->
                queue.value = null
                if (done.isNotEmpty()) onAddUris(done)
            },
            onCancel = { queue.value = null },
        )
    }
    // The flag is true only while a batch is being edited.
    return MarkedImageAddLaunchers(launchers, queue.value != null)
}

@Composable
fun ImageMarkupQueue(
    uris: List<String>,
    onFinished: (List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // An empty pick shows nothing, and neither callback is called.
    if (uris.isEmpty()) return
    // Both values are keyed on uris, so a new batch starts again at index 0 with no results. done
    // is a plain list rather than state, because only index changes need to trigger recomposition.
    val index = remember(uris) { mutableStateOf(0) }
    val done = remember(uris) { mutableListOf<String>() }
    // getOrNull keeps an index that is out of range for the current list from throwing.
    val current = uris.getOrNull(index.value) ?: return

    // Records the saved result, then either moves to the next image or reports every result in
    // pick order. For example, with 3 uris at index 2, 2 + 1 >= 3, so onFinished receives all
    // three entries.
    fun advance(resultPath: String) {
        done.add(resultPath)
        if (index.value + 1 >= uris.size) {
            onFinished(done.toList())
        } else {
            index.value = index.value + 1
        }
    }

    // A skipped image is still added: its original uri goes into the results unchanged.
    fun skipCurrent() {
        done.add(current)
        if (index.value + 1 >= uris.size) {
            onFinished(done.toList())
        } else {
            index.value = index.value + 1
        }
    }

    ImageMarkupEditor(
        sourceUri = current,
        index = index.value,
        total = uris.size,
        onSaved = ::advance,
        onSkip = ::skipCurrent,
        onCancelAll = onCancel,
    )
}

@Composable
private fun ImageMarkupEditor(
    sourceUri: String,
    index: Int,
    total: Int,
    onSaved: (String) -> Unit,
    onSkip: () -> Unit,
    onCancelAll: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The crop, error and box size are keyed on sourceUri, so each image starts uncropped and
    // unmarked. textDraft is not keyed and is never cleared, so the next dialog opens with the
    // previous text already filled in.
    val crop = remember(sourceUri) { CropEditorState() }
    val pendingTap = remember { mutableStateOf<Offset?>(null) }
    val textDraft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember(sourceUri) { mutableStateOf<String?>(null) }
    val boxSize = remember(sourceUri) { mutableStateOf(IntSize.Zero) }
    val displayPath = remember(sourceUri) { sourceUri.removePrefix("file://") }

    fun saveCurrent() {
        busy.value = true
        error.value = null
        scope.launch {
            // cropW and cropH are the fractions of the image kept after the insets. The 0.01 floor
            // avoids dividing by zero when opposite edges meet.
            val cropW = (1f - crop.left - crop.right).coerceAtLeast(0.01f)
            val cropH = (1f - crop.top - crop.bottom).coerceAtLeast(0.01f)
            // Re-express text positions relative to the cropped area.
            val textsInCrop =
                crop.texts.map { mark ->
                    ImageTextMark(
                        text = mark.text,
                        nx = ((mark.nx - crop.left) / cropW).coerceIn(0f, 1f),
                        ny = ((mark.ny - crop.top) / cropH).coerceIn(0f, 1f),
                    )
                }
            // Any exception from rendering is caught and shown as a message. busy is reset on both
            // paths so the buttons work again.
            runCatching {
                ImageMarkupSaver.render(
                    sourceUri = sourceUri,
                    cropLeft = crop.left,
                    cropTop = crop.top,
                    cropRight = crop.right,
                    cropBottom = crop.bottom,
                    texts = textsInCrop,
                )
            }.onSuccess { path ->
                busy.value = false
                // The parent then switches to the next uri or closes, which also resets the keyed
                // state above.
                onSaved(path)
            }.onFailure { e ->
                busy.value = false
                // Falls back to a fixed message when the exception has no text.
                error.value = e.message ?: "处理失败"
            }
        }
    }

    // Adds a mark only when the trimmed text is non-empty and a tap position is pending. The
    // dialog closes either way. The tap position is stored directly as nx and ny, so it is a
    // fraction of the image box.
    fun commitText() {
        val draft = textDraft.value.trim()
        val tap = pendingTap.value
        if (draft.isNotEmpty() && tap != null) {
            crop.texts = crop.texts + ImageTextMark(draft, tap.x, tap.y)
        }
        pendingTap.value = null
    }

    // 56dp in pixels, passed to the gesture handler. It is also a pointerInput key, so the handler
    // restarts if it changes.
    val handleHitPx = with(LocalDensity.current) { 56.dp.toPx() }
    val (screenW, screenH) = rememberWindowSizeDp()
    // Pins the popup to the window's top-left corner.
    val pinTopLeft =
        remember {
            // Ignores the anchor and the content size and always places the popup at the window
            // origin.
            object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset = IntOffset.Zero
            }
        }
    // focusable lets the popup receive back presses, and back cancels the whole batch. Outside
    // clicks are ignored. Clipping is off so the content can span the full window.
    Popup(
        popupPositionProvider = pinTopLeft,
        onDismissRequest = onCancelAll,
        properties =
            PopupProperties(
                focusable = true,
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                clippingEnabled = false,
            ),
    ) {
        // The size is set explicitly from the window size, because a popup otherwise takes its
        // content's size.
        Box(
            modifier =
                Modifier
                    .width(screenW)
                    .height(screenH)
                    .background(Color.Black)
                    .systemBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Color(0xE6000000))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // index is zero-based, so the counter shows 1/3 for the first of three images.
                    Text(
                        "编辑 ${index + 1}/$total",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The skip, done and cancel buttons are all disabled while a save is running,
                    // so a render cannot be started twice or abandoned halfway.
                    TextButton(onClick = onSkip, enabled = !busy.value) { androidx.compose.material3.Text("跳过") }
                    Button(onClick = ::saveCurrent, enabled = !busy.value) {
                        Text(if (busy.value) "…" else "完成")
                    }
                    TextButton(onClick = onCancelAll, enabled = !busy.value) { androidx.compose.material3.Text("取消") }
                }
            }

            // The top and bottom paddings leave room for the two bars. The measured pixel size is
            // what turns the fractions of marks and handles into positions. Keying pointerInput on
            // sourceUri restarts the gesture handler for each image.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(top = 52.dp, bottom = 112.dp)
                        .onSizeChanged { boxSize.value = it }
                        .pointerInput(sourceUri, handleHitPx) {
                            cropPointerInput(crop, handleHitPx, pendingTap, textDraft)
                        },
                contentAlignment = Alignment.TopStart,
            ) {
                // FillBounds stretches the image to the box, so a fraction of the box equals the
                // same fraction of the image. This is what lets the box fractions go straight to
                // render; the aspect ratio is not kept on screen.
                LocalPathImage(
                    path = displayPath,
                    contentScale = ContentScale.FillBounds,
                    modifier = Modifier.fillMaxSize(),
                )

                CropOverlay(crop.left, crop.top, crop.right, crop.bottom)
                // Each label's top-left corner sits at its fraction of the box. Before the first
                // measurement boxSize is zero, so every label sits at the origin.
                crop.texts.forEach { mark ->
                    Text(
                        text = mark.text,
                        modifier =
                            Modifier
                                .align(Alignment.TopStart)
                                .offset {
                                    IntOffset(
                                        (mark.nx * boxSize.value.width).roundToInt(),
                                        (mark.ny * boxSize.value.height).roundToInt(),
                                    )
                                }
                                .background(Color.Black.copy(alpha = 0.55f))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }

                CropHandleDots(
                    left = crop.left,
                    top = crop.top,
                    right = crop.right,
                    bottom = crop.bottom,
                    boxSize = boxSize.value,
                )
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .background(Color(0xF2000000))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // Shows the message from the last failed save until the next save attempt or a new
                // image.
                error.value?.let { msg ->
                    Text(msg, color = Color(0xFFFF8A80), style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "拖动白点裁剪；点图加字；按住文字可拖动",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Removes every text mark at once, not just the last one.
                    TextButton(
                        onClick = { crop.texts = emptyList() },
                        enabled = !busy.value && crop.texts.isNotEmpty(),
                    ) { androidx.compose.material3.Text("撤加字") }
                    Button(
                        onClick = ::saveCurrent,
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                    ) {
                        Text(if (busy.value) "处理中…" else "完成")
                    }
                }
            }
        }
    }

    // The dialog opens whenever a tap position is pending. Confirm goes through commitText, while
    // cancel and outside dismissal discard the tap without adding a mark.
    pendingTap.value?.let {
        AlertDialog(
            onDismissRequest = { pendingTap.value = null },
            confirmButton = {
                TextButton(onClick = ::commitText) { androidx.compose.material3.Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { pendingTap.value = null }) { androidx.compose.material3.Text("取消") }
            },
            title = { Text("添加文字") },
            text = {
                OutlinedTextField(
                    value = textDraft.value,
                    onValueChange = { textDraft.value = it },
                    label = { Text("文字") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }
}

/**
 * Dims everything outside the crop and outlines the kept area. right and bottom are measured in
 * from the far edges.
 */
@Composable
private fun CropOverlay(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
) {
    val dim = Color.Black.copy(alpha = 0.45f)
    val border = Color.White
    Canvas(Modifier.fillMaxSize()) {
        // Example: width 1000, left 0.1 and right 0.2 give l = 100 and r = 1000 × 0.8 = 800.
        val l = left * size.width
        val t = top * size.height
        val r = size.width * (1f - right)
        val b = size.height * (1f - bottom)
        // Four rectangles tile the dimmed frame: a full-width band above, strips left and right
        // between t and b, and a full-width band below.
        drawRect(dim, topLeft = Offset.Zero, size = Size(size.width, t))
        // The size clamps keep sizes non-negative if the edges cross.
        drawRect(dim, topLeft = Offset(0f, t), size = Size(l, (b - t).coerceAtLeast(0f)))
        drawRect(
            dim,
            topLeft = Offset(r, t),
            size = Size((size.width - r).coerceAtLeast(0f), (b - t).coerceAtLeast(0f)),
        )
        drawRect(dim, topLeft = Offset(0f, b), size = Size(size.width, (size.height - b).coerceAtLeast(0f)))
        // The border is drawn last so it sits on top of the dimming.
        drawRect(
            border,
            topLeft = Offset(l, t),
            size = Size((r - l).coerceAtLeast(0f), (b - t).coerceAtLeast(0f)),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
}

/**
 * Draws a white dot on each of the four crop corners, in box pixels.
 */
@Composable
private fun CropHandleDots(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    boxSize: IntSize,
) {
    // Nothing is drawn until the box has been measured.
    if (boxSize.width <= 0 || boxSize.height <= 0) return
    val w = boxSize.width.toFloat()
    val h = boxSize.height.toFloat()
    // The corners are listed in the order top-left, top-right, bottom-left, bottom-right. x comes
    // from left or 1 - right, and y from top or 1 - bottom.
    listOf(
        left * w to top * h,
        (1f - right) * w to top * h,
        left * w to (1f - bottom) * h,
        (1f - right) * w to (1f - bottom) * h,
    ).forEach { (x, y) ->
        Box(
            modifier =
                Modifier
                    .offset {
                        // Centre the dot on the crop corner.
                        val half = 11.dp.roundToPx()
                        // Subtracting half of the 22dp dot places its centre on the corner.
                        IntOffset(x.roundToInt() - half, y.roundToInt() - half)
                    }
                    .size(22.dp)
                    .background(Color.White, CircleShape)
                    .border(2.dp, Color(0xFF1565C0), CircleShape),
        )
    }
}
