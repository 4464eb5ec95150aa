package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.lorlenor.app.platform.toImageBitmap
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.ReaderRuler
import com.lorlenor.shared.domain.service.SizeHighlightRect
import com.lorlenor.shared.platform.PdfPageImage
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The leading 0x66 byte is the alpha, so highlights tint the page without hiding the numbers under
 * them.
 */
private val SizeHighlightColor = Color(0x66FFEB3B)

@Composable
private fun PatternReaderScreenContent(
    padding: PaddingValues,
    projectMode: Boolean,
    navController: NavHostController,
    viewModel: PatternReaderViewModel,
    density: Density,
    fullscreenState: MutableState<Boolean>,
    pageBookmarkedState: State<Boolean>,
    pageIndexState: State<Int>,
    patternState: State<Pattern?>,
    bookmarkNameDraftState: MutableState<String>,
    showBookmarkNameDialogState: MutableState<Boolean>,
    errorState: State<String?>,
    infoState: State<String?>,
    cropModeState: State<Boolean>,
    cropBusyState: State<Boolean>,
    selectedSizeLabelState: State<String?>,
    sizeHighlightBusyState: State<Boolean>,
    sizeHighlightsState: State<List<SizeHighlightRect>>,
    annotateModeState: State<Boolean>,
    annotFontSizeState: State<Float>,
    annotColorArgbState: State<Int>,
    zoomState: State<Float>,
    pageImageState: State<PdfPageImage?>,
    pageRotationState: State<Int>,
    cropDragStartState: MutableState<Offset?>,
    cropDragEndState: MutableState<Offset?>,
    pendingCropState: MutableState<Rect?>,
    pendingTapState: MutableState<Offset?>,
    noteDraftState: MutableState<String>,
    rulerEnabledState: State<Boolean>,
    rulersState: State<List<ReaderRuler>>,
    annotationsState: State<List<ReaderAnnotationUi>>,
    annotationPreviewState: MutableState<Map<String, Pair<Float, Float>>>,
    pendingMoveState: MutableState<Triple<String, Float, Float>?>,
    pendingEditAnnState: MutableState<ReaderAnnotationUi?>,
    rulerMenuTargetState: MutableState<ReaderRuler?>,
    sizeHighlightCompareState: State<SizeHighlightCompareUi?>,
    pageCountState: State<Int>,
    rulerIconMenuState: MutableState<Boolean>,
) {
    // Properties declared with var write back into the caller's MutableState. Those with val are
    // read-only views of view-model state.
    var fullscreen by fullscreenState
    val pageBookmarked by pageBookmarkedState
    val pageIndex by pageIndexState
    val pattern by patternState
    var bookmarkNameDraft by bookmarkNameDraftState
    var showBookmarkNameDialog by showBookmarkNameDialogState
    val error by errorState
    val info by infoState
    val cropMode by cropModeState
    val cropBusy by cropBusyState
    val selectedSizeLabel by selectedSizeLabelState
    val sizeHighlightBusy by sizeHighlightBusyState
    val sizeHighlights by sizeHighlightsState
    val annotateMode by annotateModeState
    val annotFontSize by annotFontSizeState
    val annotColorArgb by annotColorArgbState
    val zoom by zoomState
    val pageImage by pageImageState
    val pageRotation by pageRotationState
    var cropDragStart by cropDragStartState
    var cropDragEnd by cropDragEndState
    var pendingCrop by pendingCropState
    var pendingTap by pendingTapState
    var noteDraft by noteDraftState
    val rulerEnabled by rulerEnabledState
    val rulers by rulersState
    val annotations by annotationsState
    var annotationPreview by annotationPreviewState
    var pendingMove by pendingMoveState
    var pendingEditAnn by pendingEditAnnState
    var rulerMenuTarget by rulerMenuTargetState
    val sizeHighlightCompare by sizeHighlightCompareState
    val pageCount by pageCountState
    var rulerIconMenu by rulerIconMenuState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .statusBarsPadding(),
    ) {
        if (!fullscreen) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = { navController.popBackStack() },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null)
                }
                Text(
                    text = pattern?.title ?: "阅读图解",
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Bookmarking exists only in project mode. Removal is immediate; adding opens the
                // name dialog with an empty draft.
                if (projectMode) {
                    IconButton(
                        onClick = {
                            if (pageBookmarked) {
                                viewModel.removeBookmark(pageIndex)
                            } else {
                                bookmarkNameDraft = ""
                                showBookmarkNameDialog = true
                            }
                        },
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(
                            if (pageBookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                            contentDescription = null,
                        )
                    }
                }
                IconButton(
                    onClick = { viewModel.rotatePage() },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(Icons.Filled.RotateRight, contentDescription = null)
                }
                IconButton(
                    onClick = { fullscreen = true },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(Icons.Filled.Fullscreen, contentDescription = null)
                }
            }
            error?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            info?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (cropMode && !fullscreen) {
                Text(
                    text = if (cropBusy) "正在截取…" else "拖动框选，可连续多选；完成后点返回",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A blank label counts as no size selected.
            if (projectMode && !selectedSizeLabel.isNullOrBlank()) {
                Text(
                    text = if (sizeHighlightBusy) {
                        "尺码 " + selectedSizeLabel + " · 正在识别本页数字…"
                    } else {
                        "尺码 " + selectedSizeLabel + " · 高亮 " + sizeHighlights.size + " 处" +
                            (if (sizeHighlights.isEmpty()) "（本页未匹配到多码并列数字）" else "")
                    },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (projectMode && annotateMode) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    listOf(12f, 14f, 18f, 22f).forEach { size ->
                        FilterChip(
                            selected = annotFontSize == size,
                            onClick = { viewModel.setAnnotFontSize(size) },
                            label = { Text("${size.toInt()}") },
                        )
                    }
                    AnnotColorChoices.forEach { argb ->
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(Color(argb), CircleShape)
                                .then(
                                    if (annotColorArgb == argb) {
                                        // The border marks the currently selected colour.
                                        Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                    } else {
                                        Modifier
                                    },
                                )
                                .clickable { viewModel.setAnnotColor(argb) },
                        )
                    }
                }
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            val image = pageImage
            if (image != null) {
                // Converts to an ImageBitmap only when a new page image arrives, not on every
                // recomposition.
                val bitmap = remember(image) { image.toImageBitmap() }
                // Keyed on pageIndex, so each page starts from the view model's zoom, clamped to
                // the same 0.5 to 4 range the pinch handler enforces. pan resets with it.
                var scale by remember(pageIndex) { mutableFloatStateOf(zoom.coerceIn(0.5f, 4f)) }
                var pan by remember(pageIndex) { mutableStateOf(Offset.Zero) }
                // Not keyed on the page, so the measured viewport size carries across page
                // changes.
                var boxSize by remember { mutableStateOf(IntSize.Zero) }
                // Page fitted to the viewport width, keeping the page aspect ratio.
                val displaySize = remember(image, boxSize) {
                    if (boxSize.width > 0 && image.width > 0) {
                        val ratio = image.height.toFloat() / image.width.coerceAtLeast(1)
                        val w = boxSize.width
                        IntSize(w, (w * ratio).roundToInt().coerceAtLeast(1))
                    } else {
                        IntSize.Zero
                    }
                }
                // Rotation also resets zoom and pan. A pan chosen for the old orientation would be
                // meaningless after rotating.
                LaunchedEffect(pageIndex, pageRotation) {
                    scale = zoom.coerceIn(0.5f, 4f)
                    pan = Offset.Zero
                }
                // Pushes every scale change back to the view model. That keeps the next page
                // starting at the zoom left on this one. The collector restarts per page, and its
                // first emission re-sends the reset value.
                LaunchedEffect(pageIndex) {
                    snapshotFlow { scale }.collect { viewModel.setZoom(it) }
                }
                val layout = remember(displaySize, boxSize, scale, pan) {
                    scaledPageLayoutInViewport(displaySize, boxSize, scale, pan)
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds()
                        .onSizeChanged { boxSize = it },
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(pageIndex, projectMode, annotateMode, cropMode, displaySize, boxSize) {
                                // Maps a viewport point to page coordinates, undoing centering, pan and zoom.
                                fun toPage(p: Offset): Offset {
                                    val center = Offset(displaySize.width / 2f, displaySize.height / 2f)
                                    val origin = Offset(
                                        (boxSize.width - displaySize.width) / 2f,
                                        (boxSize.height - displaySize.height) / 2f,
                                    )
                                    // Inverts the page transform. graphicsLayer scales about the
                                    // box centre and then translates by pan, so a page point q is
                                    // drawn at origin + center + (q - center) * scale + pan.
                                    // Solving for q gives this line. Example: box 1080x1920,
                                    // display 1080x1500, scale 2, pan zero. Then origin is (0,
                                    // 210) and center is (540, 750), and a touch at (540, 960)
                                    // maps back to (540, 750), the page centre. Results are in
                                    // display-size pixels, before normalisation.
                                    return (p - origin - center - pan) / scale + center
                                }
                                when {
                                    // Only one detector is active at a time. In crop mode drags
                                    // select instead of panning, and in annotate mode taps place
                                    // notes. Pinch and pan work only in the default branch.
                                    cropMode -> detectDragGestures(
                                        onDragStart = { start ->
                                            val p = toPage(start)
                                            cropDragStart = p
                                            cropDragEnd = p
                                        },
                                        onDragEnd = {
                                            val s = cropDragStart
                                            val e = cropDragEnd
                                            if (s != null && e != null && displaySize.width > 0 && displaySize.height > 0) {
                                                val w = displaySize.width.toFloat()
                                                val h = displaySize.height.toFloat()
                                                // Stores the selection as fractions of the display
                                                // size, so it does not depend on screen resolution.
                                                // min/max order the corners, so any drag direction
                                                // gives left <= right and top <= bottom. Example:
                                                // start (300, 200) and end (100, 600) on 1080x1512
                                                // gives Rect(0.093, 0.132, 0.278, 0.397).
                                                pendingCrop = Rect(
                                                    min(s.x, e.x) / w,
                                                    min(s.y, e.y) / h,
                                                    max(s.x, e.x) / w,
                                                    max(s.y, e.y) / h,
                                                )
                                            }
                                            cropDragStart = null
                                            cropDragEnd = null
                                        },
                                    ) { change, _ ->
                                        change.consume()
                                        // Consuming the change keeps parent scroll handlers from
                                        // also acting on the drag.
                                        cropDragEnd = toPage(change.position)
                                    }
                                    projectMode && annotateMode -> detectTapGestures { tap ->
                                        if (displaySize.width > 0 && displaySize.height > 0) {
                                            val p = toPage(tap)
                                            // A tap is stored as page fractions, and the draft is
                                            // cleared so each new note starts empty.
                                            pendingTap = Offset(p.x / displaySize.width, p.y / displaySize.height)
                                            noteDraft = ""
                                        }
                                    }
                                    else -> detectTransformGestures { _, panChange, zoomChange, _ ->
                                        scale = (scale * zoomChange).coerceIn(0.5f, 4f)
                                        pan += panChange
                                    }
                                }
                            },
                    ) {
                        // Rotation wraps the scaled box, so it turns the already zoomed and panned
                        // page about its centre. toPage does not account for it.
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .rotate(pageRotation.toFloat()),
                        ) {
                            Box(
                                modifier = (
                                    if (displaySize.width > 0 && displaySize.height > 0) {
                                        with(density) {
                                            Modifier.size(displaySize.width.toDp(), displaySize.height.toDp())
                                        }
                                    } else {
                                        // Fallback used before the box is measured, so the image
                                        // still lays out at its own aspect ratio.
                                        Modifier
                                            .fillMaxWidth()
                                            .wrapContentHeight()
                                    }
                                    ).graphicsLayer {
                                    scaleX = scale
                                    scaleY = scale
                                    translationX = pan.x
                                    translationY = pan.y
                                },
                            ) {
                                Image(
                                    bitmap = bitmap,
                                    contentDescription = "图解页",
                                    modifier = if (displaySize.width > 0) Modifier.fillMaxSize() else Modifier.fillMaxWidth(),
                                    contentScale = ContentScale.FillBounds,
                                )
                                if (projectMode && sizeHighlights.isNotEmpty() && displaySize.width > 0) {
                                    sizeHighlights.forEach { rect ->
                                        Box(
                                            modifier = Modifier
                                                .offset {
                                                    // Highlight rects are normalised 0..1. They are
                                                    // multiplied by displaySize to get page pixels.
                                                    IntOffset(
                                                        (rect.left * displaySize.width).roundToInt(),
                                                        (rect.top * displaySize.height).roundToInt(),
                                                    )
                                                }
                                                .width(
                                                    with(density) {
                                                        (displaySize.width * (rect.right - rect.left)).coerceAtLeast(8f).toDp()
                                                    },
                                                )
                                                .height(
                                                    with(density) {
                                                        ((rect.bottom - rect.top) * displaySize.height).coerceAtLeast(8f).toDp()
                                                    },
                                                )
                                                .background(SizeHighlightColor),
                                        )
                                    }
                                }
                                // Rulers and highlights need a measured display size, because
                                // their geometry is derived from it.
                                if (projectMode && rulerEnabled && displaySize.width > 0) {
                                    RulerCanvasOverlay(rulers, displaySize, density)
                                }
                                if (cropMode && displaySize.width > 0) {
                                    val start = cropDragStart
                                    val end = cropDragEnd
                                    if (start != null && end != null) {
                                        // Passes ordered corners in page pixels while the drag is
                                        // in progress.
                                        CropSelectionOverlay(
                                            min(start.x, end.x),
                                            min(start.y, end.y),
                                            max(start.x, end.x),
                                            max(start.y, end.y),
                                            displaySize,
                                            density,
                                        )
                                    }
                                }
                                if (projectMode) {
                                    annotations.forEach { ann ->
                                        val preview = annotationPreview[ann.id]
                                        // A live drag preview overrides the stored position until
                                        // the drop is committed through pendingMove. Notes without
                                        // a stored position are not drawn.
                                        val x = preview?.first ?: ann.xNorm
                                        val y = preview?.second ?: ann.yNorm
                                        // layout is nullable, and notes need it to map drags, so
                                        // nothing is drawn until it exists.
                                        if (x != null && y != null && displaySize.width > 0 && layout != null) {
                                            DraggableAnnotationText(
                                                ann.note,
                                                ann.colorArgb,
                                                ann.fontSize,
                                                ann.id,
                                                x,
                                                y,
                                                displaySize,
                                                layout,
                                                { nx, ny -> annotationPreview = annotationPreview + (ann.id to (nx to ny)) },
                                                { nx, ny -> pendingMove = Triple(ann.id, nx, ny) },
                                                { pendingEditAnn = ann },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Ruler hit strips sit outside the scaled and rotated box and are positioned
                    // from layout. Their touch targets therefore stay at viewport size at any
                    // zoom. They are drawn after the page box, so they sit on top of it.
                    if (projectMode && layout != null && rulerEnabled) {
                        rulers.forEach { ruler ->
                            RulerHitStrip(
                                ruler,
                                layout,
                                density,
                                { rulerMenuTarget = ruler },
                                { pos -> viewModel.updateRulerPosition(ruler.id, pos) },
                            )
                        }
                    }
                }
            } else {
                Text(
                    text = "正在渲染…",
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // In fullscreen the top bar is hidden, so this floating button is the only way back
            // out.
            if (fullscreen) {
                IconButton(
                    onClick = { fullscreen = false },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(8.dp)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f), CircleShape),
                ) {
                    Icon(Icons.Filled.FullscreenExit, contentDescription = null)
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
        ) {
            // The comparison panel shows only in project mode, outside fullscreen, while
            // comparison data exists.
            if (projectMode && !fullscreen && sizeHighlightCompare != null) {
                // The `!!` is required because a delegated property cannot be smart-cast after the
                // null check above.
                val compare = sizeHighlightCompare!!
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = compare.sourceLabel,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = "应高亮：" + compare.expectedSummary,
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = "已定位：" + compare.locatedSummary,
                        modifier = Modifier.padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (projectMode && rulerEnabled && !fullscreen) {
                Text(
                    text = "标尺按页保存 · 单指拖图解平移 · 拖荧光条移标尺 · 双指缩放",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        onClick = viewModel::previousPage,
                        modifier = Modifier.size(40.dp),
                        enabled = pageIndex > 0,
                    ) {
                        Icon(Icons.Filled.ChevronLeft, contentDescription = null)
                    }
                    Text(
                        text = "${pageIndex + 1} / ${pageCount.coerceAtLeast(1)}",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    IconButton(
                        onClick = viewModel::nextPage,
                        modifier = Modifier.size(40.dp),
                        enabled = pageIndex < pageCount - 1,
                    ) {
                        Icon(Icons.Filled.ChevronRight, contentDescription = null)
                    }
                }
                if (!fullscreen) {
                    IconButton(
                        onClick = { viewModel.setCropMode(!cropMode) },
                        modifier = Modifier.size(40.dp),
                        enabled = !cropBusy,
                    ) {
                        Icon(
                            Icons.Filled.Crop,
                            contentDescription = null,
                            tint = if (cropMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                if (projectMode && !fullscreen) {
                    Box {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .combinedClickable(
                                    onLongClick = { rulerIconMenu = true },
                                    onClick = { viewModel.toggleRuler() },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(modifier = Modifier.size(28.dp)) {
                                Icon(
                                    Icons.Filled.Straighten,
                                    contentDescription = "标尺",
                                    modifier = Modifier
                                        .size(22.dp)
                                        .align(Alignment.Center),
                                    tint = if (rulerEnabled) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.onSurface
                                    },
                                )
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(8.dp)
                                        .background(MaterialTheme.colorScheme.tertiary, CircleShape),
                                )
                            }
                        }
                        DropdownMenu(
                            expanded = rulerIconMenu,
                            onDismissRequest = { rulerIconMenu = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text("横向标尺") },
                                onClick = {
                                    viewModel.addRuler(ReaderRuler.HORIZONTAL)
                                    rulerIconMenu = false
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("纵向标尺") },
                                onClick = {
                                    viewModel.addRuler(ReaderRuler.VERTICAL)
                                    rulerIconMenu = false
                                },
                            )
                        }
                    }
                    IconButton(
                        onClick = { viewModel.setAnnotateMode(!annotateMode) },
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(
                            Icons.Filled.Edit,
                            contentDescription = null,
                            tint = if (annotateMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
    }
}
