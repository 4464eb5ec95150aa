/*
 * Shows a full-window popup where the user drags a rectangle over a stretched local image and
 * confirms it as crop insets, each a fraction of the width or height cut off that side.
 * ColorworkRegionCropEditor owns the four insets as Compose state. A pointer-input coroutine reads
 * the insets through getter lambdas, hit-tests touches with resolveCropHit, and writes new values
 * from applyDrag through setter lambdas. RegionCropOverlay and RegionCropHandles only draw, using
 * the same state and box size, so each change redraws the mask, border and handles in the same
 * place. Confirming passes the current insets to onConfirm, and cancel or back press calls
 * onCancel.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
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

import com.lorlenor.app.platform.LocalPathImage
import com.lorlenor.app.platform.rememberWindowSizeDp
import com.lorlenor.shared.domain.model.ImageCropInsets

import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Which part of the selection a gesture grabbed: a corner moves two insets, an edge moves one, and
 * Body translates the whole rectangle.
 */
private enum class CropHit {
    CornerTL, CornerTR, CornerBL, CornerBR,
    EdgeL, EdgeT, EdgeR, EdgeB,
    Body,
}

/** 最小保留区域比例，避免选区过小 */
private const val MinCropFraction = 0.08f

/**
 * Hit-tests a pixel point against the on-screen rectangle l,t,r,b, checking corners first, then
 * edge midpoints, then the interior; null means the touch misses the selection. Example with
 * l=100, t=100, r=300, b=200, cornerHit=48, edgeHit=28: (110,105) is 11.2 from the top-left
 * corner, giving CornerTL. (200,195) is 5 from the bottom midpoint and at least 100 from every
 * corner, giving EdgeB. (150,150) is 70.7 from the nearest corner and 50 from the left midpoint,
 * so it falls through to Body.
 */
private fun resolveCropHit(
    x: Float,
    y: Float,
    l: Float,
    t: Float,
    r: Float,
    b: Float,
    cornerHit: Float,
    edgeHit: Float,
): CropHit? {
    // Pairs a candidate zone with its distance so minByOrNull can pick the nearest one.
    data class Cand(val hit: CropHit, val dist: Double)

    // 先判断四角
    val corners = listOf(
        Cand(CropHit.CornerTL, hypot((x - l).toDouble(), (y - t).toDouble())),
        Cand(CropHit.CornerTR, hypot((x - r).toDouble(), (y - t).toDouble())),
        Cand(CropHit.CornerBL, hypot((x - l).toDouble(), (y - b).toDouble())),
        Cand(CropHit.CornerBR, hypot((x - r).toDouble(), (y - b).toDouble())),
    )
    // Only the nearest corner counts, and only within cornerHit. On a small rectangle the corner
    // radius can cover the edge midpoints, so corners win there.
    corners.minByOrNull { it.dist }?.takeIf { it.dist <= cornerHit }?.let { return it.hit }

    // 再判断四边（点到边中点距离）
    val midY = (t + b) / 2f
    val midX = (l + r) / 2f
    val edges = listOf(
        Cand(CropHit.EdgeL, hypot((x - l).toDouble(), (y - midY).toDouble())),
        Cand(CropHit.EdgeR, hypot((x - r).toDouble(), (y - midY).toDouble())),
        Cand(CropHit.EdgeT, hypot((x - midX).toDouble(), (y - t).toDouble())),
        Cand(CropHit.EdgeB, hypot((x - midX).toDouble(), (y - b).toDouble())),
    )
    // Edges match by distance to their midpoint, not to the whole segment. A touch on a long edge
    // far from its middle therefore lands on Body if it is inside the rectangle, or on nothing if
    // it is outside.
    edges.minByOrNull { it.dist }?.takeIf { it.dist <= edgeHit }?.let { best ->
        val onEdgeSpan = when (best.hit) {
            // The span check allows edgeHit of slack past each end of the edge.
            CropHit.EdgeL, CropHit.EdgeR -> y in (t - edgeHit)..(b + edgeHit)
            CropHit.EdgeT, CropHit.EdgeB -> x in (l - edgeHit)..(r + edgeHit)
            else -> false
        }
        if (onEdgeSpan) return best.hit
    }

    // 区域内部：拖动平移
    if (x in l..r && y in t..b) return CropHit.Body

    // Outside the rectangle and beyond every handle radius, so the caller ignores this touch.
    return null
}

/**
 * 提花本地预览：框选生成区域（四角 / 四边中点 + 内部平移）。
 */
@Composable
fun ColorworkRegionCropEditor(
    sourceUri: String,
    initial: ImageCropInsets,
    onConfirm: (ImageCropInsets) -> Unit,
    onCancel: () -> Unit,
    title: String = "框选提花生成区域",
    hint: String = "拖动四角或边中点调整范围，拖选区内部可平移；可点「整图」",
    confirmLabel: String = "用此区域生成",
) {
    // A full-image input is replaced by an 8% inset on every side, so the border and handles start
    // inside the image rather than on its outer edges; any other input is edited as given.
    val initialInsets = remember(sourceUri, initial) {
        if (initial.isFullImage) {
            ImageCropInsets(0.08f, 0.08f, 0.08f, 0.08f)
        } else {
            initial
        }
    }
    // The insets are fractions of the box width or height. Keying on sourceUri and initial resets
    // them whenever a different image or starting crop is passed in.
    var left by remember(sourceUri, initial) { mutableFloatStateOf(initialInsets.left) }
    var top by remember(sourceUri, initial) { mutableFloatStateOf(initialInsets.top) }
    var right by remember(sourceUri, initial) { mutableFloatStateOf(initialInsets.right) }
    var bottom by remember(sourceUri, initial) { mutableFloatStateOf(initialInsets.bottom) }
    // Pixel size of the image area. It stays Zero until the first layout, and gestures and handles
    // do nothing while it is zero.
    var boxSize by remember(sourceUri) { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // Touch radii are larger than the drawn handles, which have 14dp and 10dp half-widths. Corners
    // get the larger radius and are tested first.
    val handleHitPx = with(density) { 48.dp.toPx() }
    val edgeHitPx = with(density) { 28.dp.toPx() }
    val (popupW, popupH) = rememberWindowSizeDp()
    val displayPath = remember(sourceUri) { sourceUri.removePrefix("file://") }

    // Back press dismisses through onCancel, while taps outside the popup do not dismiss it.
    Popup(
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            clippingEnabled = false,
        ),
        onDismissRequest = onCancel,
        popupPositionProvider = remember {
            // Places the popup at the window origin whatever the anchor is; with the window-sized
            // Column it covers the window.
            object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset = IntOffset.Zero
            }
        },
    ) {
        Column(
            modifier = Modifier
                .width(popupW)
                .height(popupH)
                .background(Color.Black)
                .systemBarsPadding(),
        ) {
            Text(
                text = title,
                color = Color.White,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
            // Padding comes before onSizeChanged and pointerInput, so the reported size and the
            // touch coordinates both refer to the inner area that the image, overlay and handles
            // fill. The keys restart the gesture coroutine when the box resizes or a new image or
            // initial crop arrives. Inset changes do not restart it, because it reads them through
            // lambdas.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(8.dp)
                    .onSizeChanged { boxSize = it }
                    .pointerInput(boxSize.width, boxSize.height, sourceUri, initial) {
                        colorworkRegionCropGestures(
                            boxSize = { boxSize },
                            cornerHitPx = handleHitPx,
                            edgeHitPx = edgeHitPx,
                            leftState = { left },
                            topState = { top },
                            rightState = { right },
                            bottomState = { bottom },
                            setLeft = { left = it },
                            setTop = { top = it },
                            setRight = { right = it },
                            setBottom = { bottom = it },
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // FillBounds stretches the image to the box, so a fraction of the box width or
                // height is the same fraction of the image; this is what makes the insets
                // image-relative.
                LocalPathImage(
                    path = displayPath,
                    contentScale = ContentScale.FillBounds,
                    modifier = Modifier.fillMaxSize(),
                )
                // Children draw in order, so the mask covers the image and the handles sit on top
                // of the mask.
                RegionCropOverlay(
                    left = left,
                    top = top,
                    right = right,
                    bottom = bottom,
                )
                RegionCropHandles(
                    left = left,
                    top = top,
                    right = right,
                    bottom = bottom,
                    boxSize = boxSize,
                )
            }
            Text(
                text = hint,
                color = Color.White.copy(alpha = 0.85f),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp, 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onCancel) { Text("取消") }
                // Whole image sets zero insets on all sides. Confirming after this emits a
                // full-image crop, whereas opening with a full-image input starts at 8%.
                OutlinedButton(
                    onClick = {
                        left = 0f
                        top = 0f
                        right = 0f
                        bottom = 0f
                    },
                ) { Text("整图") }
                // Emits the current insets with no further checking; the drag rules are what keep
                // them in range.
                Button(
                    onClick = {
                        onConfirm(ImageCropInsets(left, top, right, bottom))
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(confirmLabel) }
            }
        }
    }
}

/**
 * Handles one single-finger gesture at a time. The down position is hit-tested, the first handled
 * event snapshots the insets and pointer position, and each later event recomputes the insets from
 * that snapshot plus the total movement as a fraction of the box. Because it works from the
 * snapshot rather than per-event deltas, the selection follows the finger back exactly after
 * hitting a clamp limit.
 */
private suspend fun PointerInputScope.colorworkRegionCropGestures(
    boxSize: () -> IntSize,
    cornerHitPx: Float,
    edgeHitPx: Float,
    leftState: () -> Float,
    topState: () -> Float,
    rightState: () -> Float,
    bottomState: () -> Float,
    setLeft: (Float) -> Unit,
    setTop: (Float) -> Unit,
    setRight: (Float) -> Unit,
    setBottom: (Float) -> Unit,
) {
    val minFrac = MinCropFraction

    // Returns null before the first layout, so the gesture is abandoned instead of dividing by a
    // zero size.
    fun sizePx(): Pair<Float, Float>? {
        val s = boxSize()
        if (s.width <= 0 || s.height <= 0) return null
        return s.width.toFloat() to s.height.toFloat()
    }

    // Rightward and downward drags add to the left and top insets but subtract from the right and
    // bottom insets, since those two are measured inward from the far sides. Each resizing case
    // clamps the moved inset to [0, 1 − opposite inset − minFrac], so at least 8% of the width or
    // height stays selected; for example, with startR=0.2 the left inset can reach at most 0.72.
    fun applyDrag(
        hit: CropHit,
        startL: Float,
        startT: Float,
        startR: Float,
        startB: Float,
        dxFrac: Float,
        dyFrac: Float,
    ) {
        when (hit) {
            // Translation keeps left+right and top+bottom fixed, so the selection never changes
            // size. Example: startL=0.1 and startR=0.3 (sum 0.4) with dxFrac=0.5 give l=0.6,
            // clamped to 0.4, and r=−0.2, clamped to 0, so the rectangle stops flush with the
            // right side.
            CropHit.Body -> {
                var l = startL
                var t = startT
                var r = startR
                var b = startB
                // 平移时左右（上下）边距之和保持不变
                val w = startL + startR
                val h = startT + startB
                // A zero sum means the selection already spans that axis, so it cannot move along
                // it.
                if (w > 0f) {
                    l = (startL + dxFrac).coerceIn(0f, w)
                    r = (startR - dxFrac).coerceIn(0f, w)
                }
                if (h > 0f) {
                    t = (startT + dyFrac).coerceIn(0f, h)
                    b = (startB - dyFrac).coerceIn(0f, h)
                }
                setLeft(l)
                setTop(t)
                setRight(r)
                setBottom(b)
                return
            }
            // Corner cases move one horizontal and one vertical inset, each clamped independently.
            CropHit.CornerTL -> {
                setLeft((startL + dxFrac).coerceIn(0f, 1f - startR - minFrac))
                setTop((startT + dyFrac).coerceIn(0f, 1f - startB - minFrac))
            }
            CropHit.CornerTR -> {
                setRight((startR - dxFrac).coerceIn(0f, 1f - startL - minFrac))
                setTop((startT + dyFrac).coerceIn(0f, 1f - startB - minFrac))
            }
            CropHit.CornerBL -> {
                setLeft((startL + dxFrac).coerceIn(0f, 1f - startR - minFrac))
                setBottom((startB - dyFrac).coerceIn(0f, 1f - startT - minFrac))
            }
            CropHit.CornerBR -> {
                setRight((startR - dxFrac).coerceIn(0f, 1f - startL - minFrac))
                setBottom((startB - dyFrac).coerceIn(0f, 1f - startT - minFrac))
            }
            CropHit.EdgeL -> {
                setLeft((startL + dxFrac).coerceIn(0f, 1f - startR - minFrac))
            }
            CropHit.EdgeR -> {
                setRight((startR - dxFrac).coerceIn(0f, 1f - startL - minFrac))
            }
            CropHit.EdgeT -> {
                setTop((startT + dyFrac).coerceIn(0f, 1f - startB - minFrac))
            }
            CropHit.EdgeB -> {
                setBottom((startB - dyFrac).coerceIn(0f, 1f - startT - minFrac))
            }
        }
    }

    // Each gesture starts at a fresh down; the box size is read once and used for the whole
    // gesture.
    awaitEachGesture {
        val down = awaitFirstDown()
        // A down before the box has a size ends this gesture with no effect.
        val (w, h) = sizePx() ?: return@awaitEachGesture

        // Converts the current insets to pixel corners inside the box, the same way the overlay
        // and handles place them.
        fun regionBounds(): Pair<Offset, Offset> {
            val l = w * leftState()
            val t = h * topState()
            val r = w * (1f - rightState())
            val b = h * (1f - bottomState())
            return Offset(l, t) to Offset(r, b)
        }

        fun hitAt(pos: Offset): CropHit? {
            val (topLeft, bottomRight) = regionBounds()
            val l = topLeft.x
            val t = topLeft.y
            val r = bottomRight.x
            val b = bottomRight.y
            return resolveCropHit(pos.x, pos.y, l, t, r, b, cornerHitPx, edgeHitPx)
        }

        // The zone found at the down position is kept for the whole gesture, even as the rectangle
        // moves under the finger.
        val hitAtStart = hitAt(down.position)

        /** 单指当前命中边/角时保持该命中 */
        var gestureHit: CropHit? = hitAtStart
        // dragMode turns true on the first handled event, which is when the start insets and
        // pointer position are captured.
        var dragMode = false
        // 捕获拖拽起始状态
        var startL = 0f
        var startT = 0f
        var startR = 0f
        var startB = 0f
        var startPos: Offset? = null

        // Runs until no pointer is pressed or any pointer in an event is released.
        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }

            if (pressed.isEmpty()) break

            // 多指：始终只让系统处理双指缩放
            if (pressed.size >= 2) continue

            // If the gesture began off the selection, the current finger position is re-tested on
            // each event, so sliding onto a handle or the interior picks it up mid-gesture.
            if (gestureHit == null) {
                gestureHit = hitAt(pressed[0].position)
            }

            if (gestureHit == null) continue

            val p = pressed[0].position
            // The snapshot uses the first handled event's position, not the down position, so that
            // event moves nothing.
            if (!dragMode) {
                dragMode = true
                startL = leftState()
                startT = topState()
                startR = rightState()
                startB = bottomState()
                startPos = p
            }

            // Pixel movement is divided by the box size; for example, 50px right in a 500px-wide
            // box gives dxFrac=0.1.
            val drag = p - (startPos ?: p)
            val dxFrac = drag.x / w
            val dyFrac = drag.y / h
            applyDrag(gestureHit, startL, startT, startR, startB, dxFrac, dyFrac)

            // Any released pointer, including a second finger, ends the gesture after this update.
            val upOrCancel = event.changes.any { !it.pressed }
            if (upOrCancel) break
        }
    }
}

/** 遮罩：选区外变暗 */
@Composable
private fun RegionCropOverlay(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
) {
    val border = Color.White
    val dim = Color.Black.copy(alpha = 0.45f)
    // Converts insets to pixel edges of the canvas, which fills the same inner box the gestures
    // measure.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val l = size.width * left
        val t = size.height * top
        val r = size.width * (1f - right)
        val b = size.height * (1f - bottom)
        // Four dim strips surround the selection: full-width strips above and below it, and left
        // and right strips spanning only its height, so no area is darkened twice.
        // coerceAtLeast(0f) keeps sizes non-negative when edges coincide.
        drawRect(dim, topLeft = Offset.Zero, size = Size(size.width, t))
        drawRect(dim, topLeft = Offset(0f, t), size = Size(l, (b - t).coerceAtLeast(0f)))
        drawRect(dim, topLeft = Offset(r, t), size = Size((size.width - r).coerceAtLeast(0f), (b - t).coerceAtLeast(0f)))
        drawRect(dim, topLeft = Offset(0f, b), size = Size(size.width, (size.height - b).coerceAtLeast(0f)))
        drawRect(border, topLeft = Offset(l, t), size = Size((r - l).coerceAtLeast(0f), (b - t).coerceAtLeast(0f)), style = Stroke(width = 2.dp.toPx()))
    }
}

/** 四角 + 四边中点控制点（仅视觉，命中在 pointerInput 统一处理） */
@Composable
private fun RegionCropHandles(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    boxSize: IntSize,
) {
    // Skipped until the box is measured, since handle positions come from its pixel size.
    if (boxSize.width <= 0 || boxSize.height <= 0) return
    val density = LocalDensity.current
    // Whole-pixel half sizes centre each circle on its point: 28dp corner circles shift by 14dp,
    // and 20dp edge circles shift by 10dp.
    val handleHalf = with(density) { 14.dp.roundToPx() }
    val edgeHalf = with(density) { 10.dp.roundToPx() }
    val w = boxSize.width.toFloat()
    val h = boxSize.height.toFloat()
    val l = w * left
    val t = h * top
    val r = w * (1f - right)
    val b = h * (1f - bottom)
    val midX = (l + r) / 2f
    val midY = (t + b) / 2f

    // Top-left, top-right, bottom-left, bottom-right: the same points resolveCropHit measures
    // corner distance to.
    val corners = listOf(l to t, r to t, l to b, r to b)
    for ((xPx, yPx) in corners) {
        Box(
            modifier = Modifier
                .offset {
                    IntOffset(
                        x = xPx.roundToInt() - handleHalf,
                        y = yPx.roundToInt() - handleHalf,
                    )
                }
                .size(28.dp)
                .background(Color.White, CircleShape)
                .border(2.dp, Color(0xFF1565C0), CircleShape),
        )
    }

    // Left, right, top and bottom edge midpoints: the same points resolveCropHit measures edge
    // distance to.
    val edges = listOf(l to midY, r to midY, midX to t, midX to b)
    for ((xPx, yPx) in edges) {
        Box(
            modifier = Modifier
                .offset {
                    IntOffset(
                        x = xPx.roundToInt() - edgeHalf,
                        y = yPx.roundToInt() - edgeHalf,
                    )
                }
                .size(20.dp)
                .background(Color.White, CircleShape)
                .border(2.dp, Color(0xFF42A5F5), CircleShape),
        )
    }
}
