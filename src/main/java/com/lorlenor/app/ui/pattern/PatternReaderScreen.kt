/*
 * Renders a pattern's PDF pages one at a time and lets the user zoom, pan and rotate them, select
 * crop areas, place draggable text notes, position rulers, see size highlights and set bookmarks.
 * PatternReaderScreen collects the view model's flows into State objects and keeps the short-lived
 * UI state in remembered MutableStates. It passes both to PatternReaderScreenContent, which draws
 * the page and writes gesture results back into those states. The dialogs and LaunchedEffects in
 * PatternReaderScreen watch the same states and call the view model. Touch points go through
 * toPage into display-pixel page coordinates, are stored as 0–1 fractions, and are multiplied back
 * by the display size when drawn.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.ReaderRuler
import com.lorlenor.shared.domain.service.SizeHighlightRect
import com.lorlenor.shared.platform.PdfPageImage
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import com.lorlenor.app.ui.components.MentionTextField
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.zIndex
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import com.lorlenor.app.platform.toImageBitmap
import kotlin.math.max
import kotlin.math.min
import org.koin.compose.viewmodel.koinViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.foundation.layout.WindowInsets

// Small helpers that read and write the screen's Compose state values, and a
// helper that builds the Koin parameters for the reader.

internal fun createReaderParameters(patternId: String, projectId: String, initialPage: Int?, initialCrop: Boolean): ParametersHolder =
    parametersOf(patternId, projectId, initialPage, initialCrop)

/**
 * Each reader returns the current value of the State it receives. When the call happens during
 * composition, Compose records the read, so the calling scope recomposes when that value changes.
 * The one-line form lets a State object be handed to helpers without unwrapping it at the call
 * site.
 */
internal fun readPattern(state: State<Pattern?>): Pattern? = state.value

internal fun readPageIndex(state: State<Int>): Int = state.value

internal fun readPageCount(state: State<Int>): Int = state.value

internal fun readPageImage(state: State<PdfPageImage?>): PdfPageImage? = state.value

internal fun readAnnotations(state: State<List<ReaderAnnotationUi>>): List<ReaderAnnotationUi> = state.value

internal fun isAnnotateMode(state: State<Boolean>): Boolean = state.value

internal fun isCropMode(state: State<Boolean>): Boolean = state.value

internal fun isCropBusy(state: State<Boolean>): Boolean = state.value

internal fun readZoom(state: State<Float>): Float = state.value

internal fun isRulerEnabled(state: State<Boolean>): Boolean = state.value

internal fun readRulers(state: State<List<ReaderRuler>>): List<ReaderRuler> = state.value

internal fun readPageRotation(state: State<Int>): Int = state.value

internal fun readAnnotFontSize(state: State<Float>): Float = state.value

internal fun readAnnotColorArgb(state: State<Int>): Int = state.value

internal fun readSelectedSizeLabel(state: State<String?>): String? = state.value

internal fun readSizeHighlights(state: State<List<SizeHighlightRect>>): List<SizeHighlightRect> = state.value

internal fun readSizeHighlightCompare(state: State<SizeHighlightCompareUi?>): SizeHighlightCompareUi? = state.value

internal fun isSizeHighlightBusy(state: State<Boolean>): Boolean = state.value

internal fun readError(state: State<String?>): String? = state.value

internal fun readInfo(state: State<String?>): String? = state.value

internal fun isPageBookmarked(state: State<Boolean>): Boolean = state.value

/**
 * Non-null means the user tapped the page in annotate mode and the note dialog is showing. The
 * value is the tap as page fractions from 0 to 1.
 */
internal fun readPendingTap(state: MutableState<androidx.compose.ui.geometry.Offset?>): androidx.compose.ui.geometry.Offset? = state.value

/**
 * Setting this to null closes the note dialog, because PatternReaderScreen only shows that dialog
 * while the value is non-null.
 */
internal fun writePendingTap(state: MutableState<androidx.compose.ui.geometry.Offset?>, value: androidx.compose.ui.geometry.Offset?) {
    state.value = value
}

internal fun readShowBookmarkNameDialog(state: MutableState<Boolean>): Boolean = state.value

internal fun writeShowBookmarkNameDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBookmarkNameDraft(state: MutableState<String>): String = state.value

internal fun writeBookmarkNameDraft(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readNoteDraft(state: MutableState<String>): String = state.value

internal fun writeNoteDraft(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readEditTarget(state: MutableState<ReaderAnnotationUi?>): ReaderAnnotationUi? = state.value

internal fun writeEditTarget(state: MutableState<ReaderAnnotationUi?>, value: ReaderAnnotationUi?) {
    state.value = value
}

internal fun readPendingEditAnn(state: MutableState<ReaderAnnotationUi?>): ReaderAnnotationUi? = state.value

internal fun writePendingEditAnn(state: MutableState<ReaderAnnotationUi?>, value: ReaderAnnotationUi?) {
    state.value = value
}

/**
 * Non-null only between a drag release and the LaunchedEffect in PatternReaderScreen that commits
 * it. That effect writes null back once the move has been sent.
 */
internal fun readPendingMove(state: MutableState<PendingAnnotationMove?>): PendingAnnotationMove? = state.value

internal fun writePendingMove(state: MutableState<PendingAnnotationMove?>, value: PendingAnnotationMove?) {
    state.value = value
}

/**
 * The map is keyed by annotation id, and each value is a (x, y) pair of page fractions. An entry
 * overrides the stored position while its label is dragged and is removed once the move is
 * committed.
 */
internal fun readAnnotationPreview(state: MutableState<Map<String, Pair<Float, Float>>>): Map<String, Pair<Float, Float>> = state.value

internal fun writeAnnotationPreview(state: MutableState<Map<String, Pair<Float, Float>>>, value: Map<String, Pair<Float, Float>>) {
    state.value = value
}

internal fun isFullscreen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFullscreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isRulerIconMenu(state: MutableState<Boolean>): Boolean = state.value

internal fun writeRulerIconMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readRulerMenuTarget(state: MutableState<ReaderRuler?>): ReaderRuler? = state.value

internal fun writeRulerMenuTarget(state: MutableState<ReaderRuler?>, value: ReaderRuler?) {
    state.value = value
}

internal fun readCropDragStart(state: MutableState<androidx.compose.ui.geometry.Offset?>): androidx.compose.ui.geometry.Offset? = state.value

internal fun writeCropDragStart(state: MutableState<androidx.compose.ui.geometry.Offset?>, value: androidx.compose.ui.geometry.Offset?) {
    state.value = value
}

internal fun readCropDragEnd(state: MutableState<androidx.compose.ui.geometry.Offset?>): androidx.compose.ui.geometry.Offset? = state.value

internal fun writeCropDragEnd(state: MutableState<androidx.compose.ui.geometry.Offset?>, value: androidx.compose.ui.geometry.Offset?) {
    state.value = value
}

/**
 * A non-null rectangle is a finished crop selection waiting for confirmation, and it opens the
 * crop dialog. The buttons and dismiss handler set it back to null.
 */
internal fun readPendingCrop(state: MutableState<CropNormRect?>): CropNormRect? = state.value

internal fun writePendingCrop(state: MutableState<CropNormRect?>, value: CropNormRect?) {
    state.value = value
}

/**
 * Reads a pattern's PDF: standalone, or in project mode (non-blank projectId) with rulers,
 * bookmarks, notes and size highlights; initialCrop opens it in crop mode. Owns the screen's
 * transient states and the dialogs that confirm bookmarks, notes, crops and ruler actions.
 */
@Composable
fun PatternReaderScreen(
    navController: NavHostController,
    patternId: String,
    projectId: String? = null,
    initialPage: Int? = null,
    initialCrop: Boolean = false,
    viewModel: PatternReaderViewModel = koinViewModel {
        // The parameters go to Koin by position in this order. A null projectId becomes an empty
        // string here, while project mode is decided separately from the raw argument with
        // isNullOrBlank.
        createReaderParameters(patternId, projectId.orEmpty(), initialPage, initialCrop)
    },
) {
    // These transient states use plain remember and not rememberSaveable. They survive
    // recomposition but reset to their initial values when the composition itself is rebuilt, for
    // example after an activity recreation.
    val fullscreen = remember { mutableStateOf(false) }
    val bookmarkNameDraft = remember { mutableStateOf("") }
    val showBookmarkNameDialog = remember { mutableStateOf(false) }
    val cropDragStart = remember { mutableStateOf<Offset?>(null) }
    val cropDragEnd = remember { mutableStateOf<Offset?>(null) }
    val pendingCrop = remember { mutableStateOf<CropNormRect?>(null) }
    val pendingTap = remember { mutableStateOf<Offset?>(null) }
    val noteDraft = remember { mutableStateOf("") }
    val annotationPreview = remember { mutableStateOf(emptyMap<String, Pair<Float, Float>>()) }
    val pendingMove = remember { mutableStateOf<PendingAnnotationMove?>(null) }
    val pendingEditAnn = remember { mutableStateOf<ReaderAnnotationUi?>(null) }
    val editTarget = remember { mutableStateOf<ReaderAnnotationUi?>(null) }
    val rulerMenuTarget = remember { mutableStateOf<ReaderRuler?>(null) }
    val rulerIconMenu = remember { mutableStateOf(false) }
    // cropBusy is collected once and kept in a local because the crop dialog and the page content
    // both read it. The save and cancel buttons are disabled while it is true.
    val cropBusy = viewModel.cropBusy.collectAsStateWithLifecycle()

    // A dropped note is committed once, and its drag preview is dropped with it.
    LaunchedEffect(readPendingMove(pendingMove)) {
        // The effect is keyed on the current pending move, so each new drop restarts it. It
        // commits the move to the view model, then drops that id's drag preview so the label falls
        // back to the annotation's own xNorm and yNorm. Last, it clears the pending value, which
        // restarts the effect with a null key, and that run returns at once.
        val move = readPendingMove(pendingMove) ?: return@LaunchedEffect
        viewModel.moveAnnotation(move.id, move.xNorm, move.yNorm)
        writeAnnotationPreview(annotationPreview, readAnnotationPreview(annotationPreview) - move.id)
        writePendingMove(pendingMove, null)
    }
    // A long-pressed note opens the editor with its text.
    LaunchedEffect(readPendingEditAnn(pendingEditAnn)) {
        // A long press stores the annotation in pendingEditAnn. This effect moves it into
        // editTarget, which opens the editor dialog, seeds the draft with the current note, and
        // then clears the request so the same annotation can be requested again.
        val ann = readPendingEditAnn(pendingEditAnn) ?: return@LaunchedEffect
        writeEditTarget(editTarget, ann)
        writeNoteDraft(noteDraft, ann.note)
        writePendingEditAnn(pendingEditAnn, null)
    }

    // The zero insets stop the Scaffold from padding for system bars. PatternReaderScreenContent
    // applies statusBarsPadding and navigationBarsPadding itself, and can therefore hide its bars
    // in fullscreen.
    Scaffold(contentWindowInsets = WindowInsets(0, 0, 0, 0)) { padding ->
        PatternReaderScreenContent(
            padding, !projectId.isNullOrBlank(), navController, viewModel, LocalDensity.current,
            fullscreen,
            viewModel.pageBookmarked.collectAsStateWithLifecycle(),
            viewModel.pageIndex.collectAsStateWithLifecycle(),
            viewModel.pattern.collectAsStateWithLifecycle(),
            bookmarkNameDraft, showBookmarkNameDialog,
            viewModel.error.collectAsStateWithLifecycle(),
            viewModel.info.collectAsStateWithLifecycle(),
            viewModel.cropMode.collectAsStateWithLifecycle(),
            cropBusy,
            viewModel.selectedSizeLabel.collectAsStateWithLifecycle(),
            viewModel.sizeHighlightBusy.collectAsStateWithLifecycle(),
            viewModel.sizeHighlights.collectAsStateWithLifecycle(),
            viewModel.annotateMode.collectAsStateWithLifecycle(),
            viewModel.annotFontSize.collectAsStateWithLifecycle(),
            viewModel.annotColorArgb.collectAsStateWithLifecycle(),
            viewModel.zoom.collectAsStateWithLifecycle(),
            viewModel.pageImage.collectAsStateWithLifecycle(),
            viewModel.pageRotation.collectAsStateWithLifecycle(),
            cropDragStart, cropDragEnd, pendingCrop, pendingTap, noteDraft,
            viewModel.rulerEnabled.collectAsStateWithLifecycle(),
            viewModel.rulers.collectAsStateWithLifecycle(),
            viewModel.annotations.collectAsStateWithLifecycle(),
            annotationPreview, pendingMove, pendingEditAnn, rulerMenuTarget,
            viewModel.sizeHighlightCompare.collectAsStateWithLifecycle(),
            viewModel.pageCount.collectAsStateWithLifecycle(),
            rulerIconMenu,
        )
    }

    // The bookmark dialog is driven only by this flag. Save, cancel and an outside dismiss all set
    // it back to false.
    if (readShowBookmarkNameDialog(showBookmarkNameDialog)) {
        AlertDialog(
            onDismissRequest = { writeShowBookmarkNameDialog(showBookmarkNameDialog, false) },
            title = { Text("添加书签") },
            text = { BookmarkNameField(bookmarkNameDraft) },
            confirmButton = { BookmarkSaveButton(viewModel, bookmarkNameDraft, showBookmarkNameDialog) },
            dismissButton = { BookmarkCancelButton(showBookmarkNameDialog) },
        )
    }
    // The note dialog exists while a tap is pending. The tap is captured as a parameter so the
    // confirm button adds the note at the position that opened the dialog.
    readPendingTap(pendingTap)?.let { tap ->
        AlertDialog(
            onDismissRequest = { clearPendingTap(pendingTap) },
            text = { NoteField(noteDraft) },
            confirmButton = { TapNoteButton(viewModel, tap, noteDraft, pendingTap) },
            dismissButton = { PendingTapCancelButton(pendingTap) },
        )
    }
    // While a crop is saving, the dismiss handler does nothing, so tapping outside cannot clear
    // the selection mid-save. Both buttons are disabled in that state.
    readPendingCrop(pendingCrop)?.let { rect ->
        AlertDialog(
            onDismissRequest = { clearCropIfIdle(cropBusy, pendingCrop, cropDragStart, cropDragEnd) },
            text = { CropStatusText(cropBusy) },
            confirmButton = { CropSaveButton(viewModel, rect, cropDragStart, cropDragEnd, pendingCrop, cropBusy) },
            dismissButton = { CropCancelButton(cropDragStart, cropDragEnd, pendingCrop, cropBusy) },
        )
    }
    // The editor closes by setting editTarget to null. Closing it by any route also empties
    // noteDraft, so the next tap-to-annotate dialog does not inherit the edited text.
    readEditTarget(editTarget)?.let { ann ->
        AlertDialog(
            onDismissRequest = { resetAnnotationEditor(editTarget, noteDraft) },
            text = { AnnotationEditorContent(viewModel, ann, noteDraft, editTarget) },
            confirmButton = { SaveAnnotationButton(viewModel, ann, noteDraft, editTarget) },
            dismissButton = { DismissEditorButton(editTarget, noteDraft) },
        )
    }
    // The title shows one of two fixed labels depending on whether the ruler is horizontal. The
    // ruler object was captured when the menu opened, so the actions act on that snapshot's id and
    // pinned flag.
    readRulerMenuTarget(rulerMenuTarget)?.let { ruler ->
        AlertDialog(
            onDismissRequest = { dismissRulerMenu(rulerMenuTarget) },
            title = { RulerMenuTitle(if (ruler.isHorizontal) "横向标尺" else "纵向标尺") },
            text = { RulerActionsColumn(viewModel, ruler, rulerMenuTarget) },
            confirmButton = { RulerMenuCloseButton(rulerMenuTarget) },
        )
    }
}

// Callbacks and small composables behind the reader's bookmark, annotation,
// zoom and pan, and ruler controls.
private fun onBackClick(navController: NavHostController) {
    // Pops the current destination from the navigation back stack and returns to the previous
    // screen.
    navController.popBackStack()
}

/**
 * The same button either removes the current page's bookmark or starts adding one. Adding only
 * opens the name dialog, and BookmarkSaveButton saves it.
 */
private fun onBookmarkClick(
    viewModel: PatternReaderViewModel,
    pageBookmarkedState: State<Boolean>,
    pageIndexState: State<Int>,
    bookmarkNameDraftState: MutableState<String>,
    showBookmarkNameDialogState: MutableState<Boolean>,
) {
    if (isPageBookmarked(pageBookmarkedState)) {
        viewModel.removeCurrentPageBookmark()
    } else {
        // The draft label uses a 1-based page number, so pageIndex 0 produces the label for page
        // 1.
        writeBookmarkNameDraft(bookmarkNameDraftState, "第 ${readPageIndex(pageIndexState) + 1} 页")
        writeShowBookmarkNameDialog(showBookmarkNameDialogState, true)
    }
}

@Composable
private fun BookmarkIcon(pageBookmarkedState: State<Boolean>) {
    // The bookmarked state is read three times. Icon, description and tint switch together between
    // the filled primary-tinted icon and the outlined one.
    Icon(
        imageVector = if (isPageBookmarked(pageBookmarkedState)) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = if (isPageBookmarked(pageBookmarkedState)) "移除书签" else "添加书签",
        modifier = Modifier.size(20.dp),
        tint = if (isPageBookmarked(pageBookmarkedState)) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface
        },
    )
}

private fun onRotateClick(viewModel: PatternReaderViewModel) {
    viewModel.rotatePageClockwise()
}

private fun onFullscreenClick(fullscreenState: MutableState<Boolean>) {
    writeFullscreen(fullscreenState, true)
}

private fun onAnnotFontSizeChange(viewModel: PatternReaderViewModel, size: Float) {
    viewModel.setAnnotFontSize(size)
}

@Composable
private fun FontSizeLabel(size: Float) {
    // toInt truncates, so a size of 14.5 would be shown as 14.
    Text("${size.toInt()}号")
}

private fun onAnnotColorChange(viewModel: PatternReaderViewModel, argb: Int) {
    viewModel.setAnnotColorArgb(argb)
}

/**
 * The scale and pan getters and setters wrap the states that graphicsLayerBlock reads. Changing
 * them redraws through the graphics layer without a new layout pass.
 */
private fun scaleOf(scaleState: MutableFloatState): Float = scaleState.floatValue

private fun setScale(scaleState: MutableFloatState, value: Float) {
    scaleState.floatValue = value
}

private fun panOffsetOf(panOffsetState: MutableState<Offset>): Offset = panOffsetState.value

private fun setPanOffset(panOffsetState: MutableState<Offset>, offset: Offset) {
    panOffsetState.value = offset
}

private fun viewportSizeOf(viewportSizeState: MutableState<IntSize>): IntSize = viewportSizeState.value

private fun setViewportSize(viewportSizeState: MutableState<IntSize>, size: IntSize) {
    viewportSizeState.value = size
}

private fun onViewportSizeChanged(viewportSizeState: MutableState<IntSize>, size: IntSize) {
    setViewportSize(viewportSizeState, size)
}

/**
 * Applies zoom and then pan to the layer, with the origin at the layer's centre. Scaling about the
 * centre keeps the page centred, which matches the centring done by scaledPageLayoutInViewport.
 */
private fun graphicsLayerBlock(
    scaleState: MutableFloatState,
    panOffsetState: MutableState<Offset>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.scaleX = scaleOf(scaleState)
    graphicsLayer.scaleY = scaleOf(scaleState)
    graphicsLayer.translationX = panOffsetOf(panOffsetState).x
    graphicsLayer.translationY = panOffsetOf(panOffsetState).y
    graphicsLayer.transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0.5f, 0.5f)
}

// The highlight rect is in normalized page coordinates; scale it to the laid-out page size.
private fun highlightOffset(hl: SizeHighlightRect, layoutPageSize: IntSize, density: Density): IntOffset {
    // For example, a left of 0.25 on a page 1080 pixels wide gives an x of 270. Both axes are
    // rounded to whole pixels.
    return IntOffset(
        (hl.left * layoutPageSize.width).roundToInt(),
        (hl.top * layoutPageSize.height).roundToInt(),
    )
}

private fun previewAnnotationMove(
    ann: ReaderAnnotationUi,
    annotationPreviewState: MutableState<Map<String, Pair<Float, Float>>>,
    nx: Float,
    ny: Float,
) {
    // Map addition replaces any previous entry for the same id, so repeated drag events keep only
    // the latest preview position per annotation.
    writeAnnotationPreview(annotationPreviewState, readAnnotationPreview(annotationPreviewState) + (ann.id to (nx to ny)))
}

private fun requestAnnotationMove(
    ann: ReaderAnnotationUi,
    pendingMoveState: MutableState<PendingAnnotationMove?>,
    nx: Float,
    ny: Float,
) {
    // Writing a new PendingAnnotationMove changes the key of the move LaunchedEffect in
    // PatternReaderScreen, which then commits it.
    writePendingMove(pendingMoveState, PendingAnnotationMove(ann.id, nx, ny))
}

private fun requestAnnotationEdit(ann: ReaderAnnotationUi, pendingEditAnnState: MutableState<ReaderAnnotationUi?>) {
    // The edit request is consumed by the LaunchedEffect in PatternReaderScreen, which opens the
    // editor.
    writePendingEditAnn(pendingEditAnnState, ann)
}

private fun openRulerMenu(ruler: ReaderRuler, rulerMenuTargetState: MutableState<ReaderRuler?>) {
    writeRulerMenuTarget(rulerMenuTargetState, ruler)
}

/**
 * deltaNorm is a change in page fractions and not in pixels. The view model receives the ruler's
 * id, not the ruler object.
 */
private fun onRulerAdjust(viewModel: PatternReaderViewModel, ruler: ReaderRuler, deltaNorm: Float) {
    viewModel.adjustRuler(ruler.id, deltaNorm)
}

private fun onExitFullscreen(fullscreenState: MutableState<Boolean>) {
    writeFullscreen(fullscreenState, false)
}

/**
 * Sends the opposite of the currently observed crop mode to the view model, so the toggle follows
 * the view model's state.
 */
private fun onCropToggle(viewModel: PatternReaderViewModel, cropModeState: State<Boolean>) {
    viewModel.setCropMode(!isCropMode(cropModeState))
}

@Composable
private fun CropIcon(cropModeState: State<Boolean>) {
    Icon(
        imageVector = Icons.Filled.Crop,
        contentDescription = if (isCropMode(cropModeState)) "取消选取" else "选取加入图解图片",
        modifier = Modifier.size(22.dp),
        tint = if (isCropMode(cropModeState)) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface
        },
    )
}

private fun onRulerToggle(viewModel: PatternReaderViewModel) {
    viewModel.toggleRuler()
}

private fun onRulerIconMenuOpen(rulerIconMenuState: MutableState<Boolean>) {
    writeRulerIconMenu(rulerIconMenuState, true)
}

private fun onRulerIconMenuClose(rulerIconMenuState: MutableState<Boolean>) {
    writeRulerIconMenu(rulerIconMenuState, false)
}

/**
 * Each item closes the menu before adding the ruler. true asks for a horizontal ruler and false
 * for a vertical one.
 */
@Composable
private fun ColumnScope.RulerMenuItems(viewModel: PatternReaderViewModel, rulerIconMenuState: MutableState<Boolean>) {
    DropdownMenuItem(
        text = { Text("添加横向记号线") },
        onClick = {
            writeRulerIconMenu(rulerIconMenuState, false)
            viewModel.addRuler(true)
        },
    )
    DropdownMenuItem(
        text = { Text("添加纵向记号线") },
        onClick = {
            writeRulerIconMenu(rulerIconMenuState, false)
            viewModel.addRuler(false)
        },
    )
}

/**
 * Flips annotate mode through the view model and does not keep a local copy, so every toggle
 * starts from the collected state.
 */
private fun onAnnotateToggle(viewModel: PatternReaderViewModel, annotateModeState: State<Boolean>) {
    viewModel.setAnnotateMode(!isAnnotateMode(annotateModeState))
}

// This file holds one section of the pattern reader screen's helpers. It covers the
// annotation icon, the bookmark name dialog controls, the crop action buttons and the
// note entry field. The helpers below are declared elsewhere in the same file and are used here:
//   fun isAnnotateMode(annotateMode: State<Boolean>): Boolean
//   fun isCropBusy(cropBusy: State<Boolean>): Boolean
//   fun writePendingTap(pendingTap: MutableState<Offset?>, offset: Offset?)
//   fun writeShowBookmarkNameDialog(showBookmarkNameDialog: MutableState<Boolean>, value: Boolean)
//   fun readBookmarkNameDraft(bookmarkNameDraft: MutableState<String>): String
//   fun writeBookmarkNameDraft(bookmarkNameDraft: MutableState<String>, value: String)
//   fun readNoteDraft(noteDraft: MutableState<String>): String
//   fun writeNoteDraft(noteDraft: MutableState<String>, value: String)
//   fun writeCropDragStart(cropDragStart: MutableState<Offset?>, offset: Offset?)
//   fun writeCropDragEnd(cropDragEnd: MutableState<Offset?>, offset: Offset?)
//   fun writePendingCrop(pendingCrop: MutableState<CropNormRect?>, rect: CropNormRect?)
//   fun addAnnotationAt(viewModel: PatternReaderViewModel, tap: Offset, noteDraft: MutableState<String>, pendingTap: MutableState<Offset?>)

@Composable
 fun AnnotateModeIcon(annotateMode: State<Boolean>) {
    // Same pattern as the crop icon: the primary tint and the active description mark annotate
    // mode as on.
    Icon(
        imageVector = Icons.Filled.EditNote,
        contentDescription = if (isAnnotateMode(annotateMode)) "标注中" else "标注",
        modifier = Modifier.size(22.dp),
        tint = if (isAnnotateMode(annotateMode)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Hides the bookmark name dialog without touching the draft text.
 */
private fun hideBookmarkNameDialog(showBookmarkNameDialog: MutableState<Boolean>) {
    writeShowBookmarkNameDialog(showBookmarkNameDialog, false)
}

@Composable
 fun BookmarkNameField(bookmarkNameDraft: MutableState<String>) {
    // singleLine keeps the bookmark name on one line, and every keystroke goes straight into the
    // shared draft state.
    OutlinedTextField(
        value = readBookmarkNameDraft(bookmarkNameDraft),
        onValueChange = { writeBookmarkNameDraft(bookmarkNameDraft, it) },
        label = { Text("书签名") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
 fun BookmarkSaveButton(
    viewModel: PatternReaderViewModel,
    bookmarkNameDraft: MutableState<String>,
    showBookmarkNameDialog: MutableState<Boolean>,
) {
    // The name is read from the draft at click time, and the dialog is hidden only after the
    // bookmark request has been sent.
    TextButton(
        onClick = {
            viewModel.addNamedBookmark(readBookmarkNameDraft(bookmarkNameDraft))
            writeShowBookmarkNameDialog(showBookmarkNameDialog, false)
        },
    ) { Text("保存") }
}

@Composable
 fun BookmarkCancelButton(showBookmarkNameDialog: MutableState<Boolean>) {
    TextButton(onClick = { writeShowBookmarkNameDialog(showBookmarkNameDialog, false) }) {
        Text("取消")
    }
}

/**
 * The selection state is cleared only while no crop save is running. When busy, a dismiss leaves
 * the dialog and the selection in place.
 */
private fun clearCropIfIdle(
    cropBusy: State<Boolean>,
    pendingCrop: MutableState<CropNormRect?>,
    cropDragStart: MutableState<Offset?>,
    cropDragEnd: MutableState<Offset?>,
) {
    if (!isCropBusy(cropBusy)) {
        writePendingCrop(pendingCrop, null)
        writeCropDragStart(cropDragStart, null)
        writeCropDragEnd(cropDragEnd, null)
    }
}

/**
 * The dialog text switches between a busy message and a prompt saying more areas can be selected
 * after saving.
 */
@Composable
 fun CropStatusText(cropBusy: State<Boolean>) {
    Text(
        text =
            if (isCropBusy(cropBusy)) {
                "正在截取选区…"
            } else {
                "将当前选区加入图解图片，可继续框选更多。"
            },
    )
}

@Composable
 fun CropSaveButton(
    viewModel: PatternReaderViewModel,
    rect: CropNormRect,
    cropDragStart: MutableState<Offset?>,
    cropDragEnd: MutableState<Offset?>,
    pendingCrop: MutableState<CropNormRect?>,
    cropBusy: State<Boolean>,
) {
    // The four fractions go to the view model, and the selection is cleared at once without
    // waiting for the save. The dialog closes, and the user can draw the next rectangle while
    // cropBusy reports progress.
    TextButton(
        onClick = {
            viewModel.saveCropAsPatternImage(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom,
            )
            writePendingCrop(pendingCrop, null)
            writeCropDragStart(cropDragStart, null)
            writeCropDragEnd(cropDragEnd, null)
        },
        enabled = !isCropBusy(cropBusy),
    ) { Text("保存附件") }
}

@Composable
 fun CropCancelButton(
    cropDragStart: MutableState<Offset?>,
    cropDragEnd: MutableState<Offset?>,
    pendingCrop: MutableState<CropNormRect?>,
    cropBusy: State<Boolean>,
) {
    // Cancelling clears the pending rectangle and both drag corners, so neither the dialog nor the
    // selection overlay stays on screen.
    TextButton(
        onClick = {
            writePendingCrop(pendingCrop, null)
            writeCropDragStart(cropDragStart, null)
            writeCropDragEnd(cropDragEnd, null)
        },
        enabled = !isCropBusy(cropBusy),
    ) { Text("取消") }
}

/**
 * Clearing the pending tap closes the note dialog. The draft text is kept until the next tap
 * resets it.
 */
private fun clearPendingTap(pendingTap: MutableState<Offset?>) {
    writePendingTap(pendingTap, null)
}

@Composable
 fun NoteField(noteDraft: MutableState<String>) {
    // MentionTextField is given at least two lines, and its value is bound to noteDraft.
    MentionTextField(
        value = readNoteDraft(noteDraft),
        onValueChange = { writeNoteDraft(noteDraft, it) },
        label = { Text("文字批注") },
        minLines = 2,
    )
}

@Composable
 fun TapNoteButton(
    viewModel: PatternReaderViewModel,
    tap: Offset,
    noteDraft: MutableState<String>,
    pendingTap: MutableState<Offset?>,
) {
    // The tap position captured by the dialog is passed on, so the note is placed where the user
    // tapped even if pendingTap changes later.
    TextButton(
        onClick = { addAnnotationAt(viewModel, tap, noteDraft, pendingTap) },
    ) { Text("添加文字批注") }
}

@Composable
internal fun PendingTapCancelButton(
    pendingTap: MutableState<Offset?>,
) {
    // Only closes the dialog. No annotation is created and noteDraft is left as it is.
    TextButton(onClick = { writePendingTap(pendingTap, null) }) {
        Text("Cancel")
    }
}

internal fun addAnnotationAt(
    viewModel: PatternReaderViewModel,
    tap: Offset,
    noteDraft: MutableState<String>,
    pendingTap: MutableState<Offset?>,
) {
    // tap holds page fractions, not pixels, as produced by the annotate-mode tap handler. Clearing
    // pendingTap afterwards closes the dialog.
    viewModel.addAnnotation(tap.x, tap.y, readNoteDraft(noteDraft))
    writePendingTap(pendingTap, null)
}

/**
 * Closes the editor and empties the shared draft. The dismiss path and every editor button end in
 * this same state.
 */
internal fun resetAnnotationEditor(
    editTarget: MutableState<ReaderAnnotationUi?>,
    noteDraft: MutableState<String>,
) {
    writeEditTarget(editTarget, null)
    writeNoteDraft(noteDraft, "")
}

@Composable
internal fun AnnotationEditorContent(
    viewModel: PatternReaderViewModel,
    ann: ReaderAnnotationUi,
    noteDraft: MutableState<String>,
    editTarget: MutableState<ReaderAnnotationUi?>,
) {
    // The delete action sits in the dialog's text slot next to the field. It deletes by id and
    // then closes the editor the same way Save and Cancel do.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MentionTextField(
            value = readNoteDraft(noteDraft),
            onValueChange = { writeNoteDraft(noteDraft, it) },
            label = { Text("Note") },
            minLines = 2,
        )
        TextButton(
            onClick = {
                viewModel.deleteAnnotation(ann.id)
                writeEditTarget(editTarget, null)
                writeNoteDraft(noteDraft, "")
            },
            modifier = Modifier.padding(top = 4.dp),
        ) { Text("Delete") }
    }
}

@Composable
internal fun SaveAnnotationButton(
    viewModel: PatternReaderViewModel,
    ann: ReaderAnnotationUi,
    noteDraft: MutableState<String>,
    editTarget: MutableState<ReaderAnnotationUi?>,
) {
    // Sends the edited text for the captured annotation id, then closes the editor and empties the
    // draft.
    TextButton(
        onClick = {
            viewModel.updateAnnotation(ann.id, readNoteDraft(noteDraft))
            writeEditTarget(editTarget, null)
            writeNoteDraft(noteDraft, "")
        },
    ) { Text("Save") }
}

@Composable
internal fun DismissEditorButton(
    editTarget: MutableState<ReaderAnnotationUi?>,
    noteDraft: MutableState<String>,
) {
    // Discards the edit by closing the editor and emptying the draft, with no call to the view
    // model.
    TextButton(
        onClick = {
            writeEditTarget(editTarget, null)
            writeNoteDraft(noteDraft, "")
        },
    ) { Text("Cancel") }
}

/**
 * A null target closes the ruler menu dialog.
 */
internal fun dismissRulerMenu(rulerMenuTarget: MutableState<ReaderRuler?>) {
    writeRulerMenuTarget(rulerMenuTarget, null)
}

@Composable
internal fun RulerMenuTitle(kind: String) {
    Text(kind)
}

// Action column of the ruler menu: pin/unpin and delete, each closing the menu afterwards.
@Composable
private fun RulerActionsColumn(
    viewModel: PatternReaderViewModel,
    ruler: ReaderRuler,
    rulerMenuTarget: MutableState<ReaderRuler?>,
) {
    // Pinning sends the negated pinned flag of the captured ruler. Both actions close the menu, so
    // the next open reads a fresh ruler from the list.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        (TextButton(
            onClick = {
                viewModel.setRulerPinned(ruler.id, !ruler.pinned)
                rulerMenuTarget.value = null
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (ruler.pinned) "解除固定" else "固定该标尺") })
        (TextButton(
            onClick = {
                viewModel.deleteRuler(ruler.id)
                rulerMenuTarget.value = null
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("删除该标尺") })
    }
}

@Composable
private fun RulerMenuCloseButton(rulerMenuTarget: MutableState<ReaderRuler?>) {
    // Closes the menu without changing the ruler.
    TextButton(onClick = { rulerMenuTarget.value = null }) { Text("关闭") }
}

/**
 * Stroke width of the ruler line drawn on the page canvas. It is converted to pixels in
 * RulerCanvasOverlay.
 */
private val RulerThickness: Dp = 6.dp

// Touch strip laid over a ruler, wider than the drawn line so it is easy to grab.
private val RulerHitThickness: Dp = 24.dp

// Note colours offered in project mode; the first is the view model's default.
private val AnnotColorChoices: List<Int> =
    listOf(0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF000000).map { it.toInt() }
/**
 * Fill and outline colours of the crop rectangle drawn while dragging.
 */
private val CropSelectionFill = Color(0x3300BCD4)
private val CropSelectionStroke = Color(0xFF00BCD4)

// Text annotation placed at a normalized page position. onDrag reports
// positions while dragging, onDragEnd the final one, onLongPress a press
// that never turned into a drag.
@Composable
private fun DraggableAnnotationText(
    text: String,
    colorArgb: Int,
    fontSize: Float,
    annotationId: String,
    xNorm: Float,
    yNorm: Float,
    pageSize: IntSize,
    viewportLayout: ScaledPageLayout?,
    onDrag: (Float, Float) -> Unit,
    onDragEnd: (Float, Float) -> Unit,
    onLongPress: () -> Unit,
) {
    val density = LocalDensity.current
    // Pad the label's bounding box on every side (28 px converted to dp)
    // so even short labels are large enough to grab reliably.
    val touchSlop = with(density) { 28f.toDp() }
    // Latest values via rememberUpdatedState so the gesture lambda
    // (which runs deep inside pointerInput's awaitEachGesture block,
    // keyed on the annotation id) reads the freshest position when
    // the drag ends, and the freshest layout for accurate screen→
    // page-coordinate translation.
    val latestNorm by rememberUpdatedState(xNorm to yNorm)
    // These rememberUpdatedState values let the gesture coroutine, keyed only on annotationId, see
    // new positions, layout and callbacks without restarting. A restart would cancel a drag in
    // progress.
    val viewportLayoutState by rememberUpdatedState(viewportLayout)
    val onDragState by rememberUpdatedState(onDrag)
    val onDragEndState by rememberUpdatedState(onDragEnd)
    val onLongPressState by rememberUpdatedState(onLongPress)
    // The label is placed at xNorm and yNorm times pageSize in pixels. For example, 0.5 on a width
    // of 1080 gives 540.
    Text(
        text = text,
        color = Color(colorArgb),
        fontSize = fontSize.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .offset {
                IntOffset(
                    (pageSize.width * xNorm).roundToInt(),
                    (pageSize.height * yNorm).roundToInt(),
                )
            }
            .padding(touchSlop)
            .pointerInput(annotationId) {
                // Each pass handles one gesture. The first down is consumed so the page's own
                // gesture detectors underneath do not also act on it.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    var dragging = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the pointer that started the gesture is tracked. If it is lifted or
                        // disappears from the event, the gesture ends.
                        val change = event.changes.firstOrNull { it.id == down.id }
                        // With no drag, release calls onLongPress however short the press was.
                        // With a drag, it commits the latest position.
                        if (change == null || !change.pressed) {
                            if (dragging) {
                                // Push the captured position on commit.
                                onDragEndState(latestNorm.first, latestNorm.second)
                                change?.consume()
                            } else {
                                // Released without ever exceeding touch slop —
                                // treat as a long-press equivalent.
                                onLongPressState()
                            }
                            return@awaitEachGesture
                        }
                        // delta is measured from the first down position, not from the previous
                        // event.
                        val delta = change.position - down.position
                        // touchSlop is the 28 px value converted to dp, so toPx here gives roughly
                        // 28 px again. Movement past that on either axis starts the drag.
                        if (!dragging && (abs(delta.x) > touchSlop.toPx() ||
                                abs(delta.y) > touchSlop.toPx())
                        ) {
                            dragging = true
                        }
                        if (dragging) {
                            // Scale the screen-space drag by the layout's
                            // scale when one is known, otherwise by the
                            // page size, and keep the result on the page.
                            val layout = viewportLayoutState
                            // A layout with a positive size gives the scaled on-screen page size.
                            // Otherwise the unscaled page size is used, floored at 1 so the
                            // division cannot be by zero.
                            val safeWidth = layout?.width
                                ?.takeIf { it > 0f } ?: pageSize.width.toFloat().coerceAtLeast(1f)
                            val safeHeight = layout?.height
                                ?.takeIf { it > 0f } ?: pageSize.height.toFloat().coerceAtLeast(1f)
                            // Example: layout width 2160 and delta.x 216 add 0.1 to the x
                            // fraction. coerceIn keeps both fractions within the page.
                            val newX = (latestNorm.first + delta.x / safeWidth).coerceIn(0f, 1f)
                            val newY = (latestNorm.second + delta.y / safeHeight).coerceIn(0f, 1f)
                            onDragState(newX, newY)
                            change.consume()
                        }
                    }
                }
            },
    )
}

/**
 * Draws the crop selection on a canvas the size of the page. The fractions are multiplied by the
 * canvas size.
 */
@Composable
private fun CropSelectionOverlay(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    pageSize: IntSize,
    density: androidx.compose.ui.unit.Density,
) {
    val pageWidthDp = with(density) { pageSize.width.toDp() }
    val pageHeightDp = with(density) { pageSize.height.toDp() }
    Canvas(
        modifier = Modifier
            .width(pageWidthDp)
            .height(pageHeightDp),
    ) {
        // Example: canvas 1080x1512 with fractions 0.1, 0.2, 0.5, 0.6 gives a rectangle at (108,
        // 302.4) sized 432 by 604.8. The fill is drawn first, then a 3 px outline.
        val x = size.width * left
        val y = size.height * top
        val w = size.width * (right - left)
        val h = size.height * (bottom - top)
        drawRect(
            color = CropSelectionFill,
            topLeft = Offset(x, y),
            size = Size(w, h),
        )
        drawRect(
            color = CropSelectionStroke,
            topLeft = Offset(x, y),
            size = Size(w, h),
            style = Stroke(width = 3f),
        )
    }
}

/**
 * Sizes a canvas to the page in dp and hands the drawing to rulerCanvasOverlayDraw with the stroke
 * width in pixels.
 */
@Composable
private fun RulerCanvasOverlay(
    rulers: List<ReaderRuler>,
    pageSize: IntSize,
    density: androidx.compose.ui.unit.Density,
) {
    val rulerThicknessPx = with(density) { RulerThickness.toPx() }
    val pageWidthDp = with(density) { pageSize.width.toDp() }
    val pageHeightDp = with(density) { pageSize.height.toDp() }
    Canvas(
        modifier = Modifier
            .width(pageWidthDp)
            .height(pageHeightDp),
    ) {
        rulerCanvasOverlayDraw(rulers, rulerThicknessPx, this)
    }
}

/**
 * Line colours: one for horizontal rulers and one for vertical rulers.
 */
private val RulerHColor = Color(0x66D4FF00)
private val RulerVColor = Color(0x66FF1744)

// Top-left of a horizontal ruler's hit strip, centered on the ruler line.
private fun rulerHitOffsetVertical(
    layout: ScaledPageLayout,
    centerY: Float,
    thicknessPx: Int,
    density: Density,
): IntOffset =
    IntOffset(
        x = layout.left.roundToInt(),
        y = (centerY - thicknessPx / 2f).roundToInt(),
    )

// Top-left of a vertical ruler's hit strip, centered on the ruler line.
private fun rulerHitOffsetHorizontal(
    centerX: Float,
    thicknessPx: Int,
    layout: ScaledPageLayout,
    density: Density,
): IntOffset =
    IntOffset(
        x = (centerX - thicknessPx / 2f).roundToInt(),
        y = layout.top.roundToInt(),
    )

/**
 * Draws every ruler across the full canvas. A horizontal ruler sits at positionNorm times the
 * height, and a vertical one at positionNorm times the width.
 */
internal fun rulerCanvasOverlayDraw(
    rulers: List<ReaderRuler>,
    thicknessPx: Float,
    canvas: DrawScope,
) {
    val w = canvas.size.width
    val h = canvas.size.height
    // Nothing is drawn until the canvas has a size, which avoids lines drawn at position zero
    // before layout.
    if (w <= 0f || h <= 0f) return
    for (ruler in rulers) {
        val color = if (ruler.isHorizontal) RulerHColor else RulerVColor
        if (ruler.isHorizontal) {
            val y = ruler.positionNorm * h
            canvas.drawLine(
                color = color,
                start = Offset(0f, y),
                end = Offset(w, y),
                strokeWidth = thicknessPx,
            )
            // A pinned ruler also gets an outline 1 px wider than the line on each side. With a 18
            // px stroke at y 500, the outline spans 490 to 510.
            if (ruler.pinned) {
                canvas.drawRect(
                    color = Color.White.copy(alpha = 0.7f),
                    topLeft = Offset(0f, y - thicknessPx / 2f - 1f),
                    size = Size(w, thicknessPx + 2f),
                    style = Stroke(width = 2f),
                )
            }
        } else {
            val x = ruler.positionNorm * w
            canvas.drawLine(
                color = color,
                start = Offset(x, 0f),
                end = Offset(x, h),
                strokeWidth = thicknessPx,
            )
            if (ruler.pinned) {
                canvas.drawRect(
                    color = Color.White.copy(alpha = 0.7f),
                    topLeft = Offset(x - thicknessPx / 2f - 1f, 0f),
                    size = Size(thicknessPx + 2f, h),
                    style = Stroke(width = 2f),
                )
            }
        }
    }
}

/**
 * An invisible touch strip placed over one ruler in viewport coordinates taken from layout. It
 * reports long presses and drag deltas as page fractions.
 */
@Composable
private fun RulerHitStrip(
    ruler: ReaderRuler,
    layout: ScaledPageLayout,
    density: Density,
    onLongPress: () -> Unit,
    onDrag: (Float) -> Unit,
) {
    // The 24 dp strip is rounded to whole pixels, so it can be centred on the ruler with integer
    // offsets.
    val thicknessPx = with(density) { RulerHitThickness.roundToPx() }
    val position =
        if (ruler.isHorizontal) {
            // The ruler centre in viewport pixels. Example: layout top -540, height 3000 and
            // positionNorm 0.5 give y 960.
            layout.top + ruler.positionNorm * layout.height
        } else {
            layout.left + ruler.positionNorm * layout.width
        }
    // Pinned rulers only react to long press; unpinned ones can be dragged.
    val gestureModifier =
        if (ruler.pinned) {
            Modifier.pointerInput(ruler.id) {
                detectTapGestures(
                    onLongPress = { onLongPress() },
                )
            }
        } else {
            // The drag detector is keyed on layout as well, so a zoom or pan restarts it with the
            // new scale. Without that key it would keep dividing by the old layout size.
            Modifier.pointerInput(ruler.id, layout) {
                detectDragGestures(
                    onDrag = { change, dragAmount ->
                        change.consume()
                        if (ruler.isHorizontal) {
                            // Dividing by the scaled page size turns pixels into page fractions. A
                            // 30 px drag on a 3000 px tall layout gives 0.01.
                            onDrag(dragAmount.y / layout.height)
                        } else {
                            onDrag(dragAmount.x / layout.width)
                        }
                    },
                )
            }
        }
    // An unpinned strip gets a second pointerInput for the long press, so it accepts both drag and
    // long press. A pinned strip already has its long press in gestureModifier.
    val longPressModifier =
        if (!ruler.pinned) {
            Modifier.pointerInput(ruler.id) {
                detectTapGestures(
                    onLongPress = { onLongPress() },
                )
            }
        } else {
            Modifier
        }
    // zIndex 3 places the strip above its siblings. A horizontal strip spans the layout width, and
    // a vertical strip spans the layout height.
    if (ruler.isHorizontal) {
        Box(
            modifier =
                Modifier
                    .zIndex(3f)
                    .offset { rulerHitOffsetVertical(layout, position, thicknessPx, this) }
                    .width(with(density) { layout.width.toDp() })
                    .height(RulerHitThickness)
                    .then(gestureModifier)
                    .then(longPressModifier),
        )
    } else {
        Box(
            modifier =
                Modifier
                    .zIndex(3f)
                    .offset { rulerHitOffsetHorizontal(position, thicknessPx, layout, this) }
                    .width(RulerHitThickness)
                    .height(with(density) { layout.height.toDp() })
                    .then(gestureModifier)
                    .then(longPressModifier),
        )
    }
}

/** Offset of a ruler hit strip that starts at the page's **left** edge and is centred vertically on [centerY]. */
internal fun rulerHitStripLeftOffset(
    layout: ScaledPageLayout,
    centerY: Float,
    hitPx: Int,
    @Suppress("UNUSED_PARAMETER") density: Density,
): IntOffset = IntOffset(
    x = layout.left.roundToInt(),
    y = (centerY - hitPx / 2f).roundToInt(),
)

/**
 * Offset of a ruler hit strip that starts at the page's **top** edge and is centred horizontally on [centerX].
 * Same centering logic as [rulerHitStripLeftOffset] but on the horizontal axis.
 */
internal fun rulerHitStripTopOffset(
    centerX: Float,
    hitPx: Int,
    layout: ScaledPageLayout,
    @Suppress("UNUSED_PARAMETER") density: Density,
): IntOffset = IntOffset(
    x = (centerX - hitPx / 2f).roundToInt(),
    y = layout.top.roundToInt(),
)

/**
 * Scales the page by [zoom], centres it in the viewport and shifts it by [panOffset].
 * Returns `null` when either size is empty.
 */
private fun scaledPageLayoutInViewport(
    pageSize: IntSize,
    viewportSize: IntSize,
    zoom: Float,
    panOffset: Offset,
): ScaledPageLayout? {
    // A null result makes callers skip drawing annotations and ruler strips until both the page
    // and the viewport have been measured.
    if (pageSize.width <= 0 || pageSize.height <= 0 || viewportSize.width <= 0 || viewportSize.height <= 0) {
        return null
    }
    // Example: page 1080x1500, viewport 1080x1920, zoom 2 and no pan give a 2160x3000 page at left
    // -540 and top -540.
    val scaledW = pageSize.width * zoom
    val scaledH = pageSize.height * zoom
    val left = (viewportSize.width / 2f) - (scaledW / 2f) + panOffset.x
    val top = (viewportSize.height / 2f) - (scaledH / 2f) + panOffset.y
    return ScaledPageLayout(left = left, top = top, width = scaledW, height = scaledH)
}

/**
 * Maps a viewport-space pixel coordinate to a 0–1 normalised position on the page.
 * Returns `null` when [position] falls outside the scaled page bounds.
 */
private fun viewportToPageNorm(position: Offset, layout: ScaledPageLayout): Offset? {
    // The bounds are inclusive at both edges. With the layout above, a touch at (540, 960) maps to
    // (0.5, 0.5).
    if (position.x < layout.left || position.x > layout.left + layout.width) return null
    if (position.y < layout.top || position.y > layout.top + layout.height) return null
    return Offset(
        (position.x - layout.left) / layout.width,
        (position.y - layout.top) / layout.height,
    )
}

/**
 * Fill colour for the boxes that mark size highlights on the page.
 */
private val SizeHighlightColor = Color(0x66FFEB3B)

/**
 * Lays out the whole reader as a column. The top bar and status lines are hidden in fullscreen,
 * the page area takes the remaining height, and the bottom bar holds paging, crop, ruler and
 * annotate controls.
 */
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
    pendingCropState: MutableState<CropNormRect?>,
    pendingTapState: MutableState<Offset?>,
    noteDraftState: MutableState<String>,
    rulerEnabledState: State<Boolean>,
    rulersState: State<List<ReaderRuler>>,
    annotationsState: State<List<ReaderAnnotationUi>>,
    annotationPreviewState: MutableState<Map<String, Pair<Float, Float>>>,
    pendingMoveState: MutableState<PendingAnnotationMove?>,
    pendingEditAnnState: MutableState<ReaderAnnotationUi?>,
    rulerMenuTargetState: MutableState<ReaderRuler?>,
    sizeHighlightCompareState: State<SizeHighlightCompareUi?>,
    pageCountState: State<Int>,
    rulerIconMenuState: MutableState<Boolean>,
) {
    // Property delegates turn each State into a plain local. The var delegates write straight back
    // into the states that PatternReaderScreen owns and its dialogs watch.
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
        // Everything in this block is skipped in fullscreen. The only way back is the floating
        // exit button over the page.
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
                // The bookmark button appears only in project mode. Here the name dialog opens
                // with an empty draft, while the read path removes an existing bookmark at once.
                if (projectMode) {
                    IconButton(
                        onClick = {
                            if (pageBookmarked) {
                                viewModel.removeCurrentPageBookmark()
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
                    onClick = { viewModel.rotatePageClockwise() },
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
            // The error and info messages show only while the view model reports a non-null value.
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
            // A status line shown in crop mode. It switches to a busy message while a crop save is
            // running.
            if (cropMode && !fullscreen) {
                Text(
                    text = if (cropBusy) "正在截取…" else "拖动框选，可连续多选；完成后点返回",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Shows the selected size and the highlight count. An empty highlight list adds a note
            // that nothing matched on this page, and a busy flag replaces the count with a
            // progress message.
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
            // Shown only in project mode with annotate mode on: font sizes first, then colour
            // swatches. This row affects style settings in the view model and not notes already
            // placed.
            if (projectMode && annotateMode) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A chip is selected only on exact float equality with the view model's size,
                    // so a size outside this list leaves every chip unselected.
                    listOf(12f, 14f, 18f, 22f).forEach { size ->
                        FilterChip(
                            selected = annotFontSize == size,
                            onClick = { viewModel.setAnnotFontSize(size) },
                            label = { Text("${size.toInt()}") },
                        )
                    }
                    // The swatch whose ARGB value equals the current colour gets a border in the
                    // onSurface colour.
                    AnnotColorChoices.forEach { argb ->
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(Color(argb), CircleShape)
                                .then(
                                    if (annotColorArgb == argb) {
                                        Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                    } else {
                                        Modifier
                                    },
                                )
                                .clickable { viewModel.setAnnotColorArgb(argb) },
                        )
                    }
                }
            }
        }
        // The page area takes all height left between the top and bottom bars because of
        // weight(1f).
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            val image = pageImage
            if (image != null) {
                // The conversion to ImageBitmap is repeated only when a new page image object
                // arrives.
                val bitmap = remember(image) { image.toImageBitmap() }
                // Scale and pan are new states for each page index. Scale starts from the view
                // model's zoom, clamped to 0.5–4, and pan starts at zero.
                var scale by remember(pageIndex) { mutableFloatStateOf(zoom.coerceIn(0.5f, 4f)) }
                var pan by remember(pageIndex) { mutableStateOf(Offset.Zero) }
                // boxSize is not keyed on the page, so the measured viewport size carries over
                // between pages.
                var boxSize by remember { mutableStateOf(IntSize.Zero) }
                // Page fitted to the viewport width, keeping the page aspect ratio.
                val displaySize = remember(image, boxSize) {
                    // Example: box width 1080 and an image 1000x1400 give a ratio of 1.4 and a
                    // display size of 1080x1512. Before measurement the size is zero, and overlays
                    // wait for it.
                    if (boxSize.width > 0 && image.width > 0) {
                        val ratio = image.height.toFloat() / image.width.coerceAtLeast(1)
                        val w = boxSize.width
                        IntSize(w, (w * ratio).roundToInt().coerceAtLeast(1))
                    } else {
                        IntSize.Zero
                    }
                }
                // A page or rotation change resets scale to the view model's zoom and pan to zero.
                // Zoom receives each scale through the flow below, so a new page starts at the
                // last zoom but unpanned.
                LaunchedEffect(pageIndex, pageRotation) {
                    scale = zoom.coerceIn(0.5f, 4f)
                    pan = Offset.Zero
                }
                // snapshotFlow emits the current scale, then every change. Each value is pushed to
                // the view model. The collection is restarted for each page index.
                LaunchedEffect(pageIndex) {
                    snapshotFlow { scale }.collect { viewModel.setZoom(it) }
                }
                // The layout is recomputed only when one of its inputs changes. It is in viewport
                // pixels and serves the ruler strips and the annotation drag scale.
                val layout = remember(displaySize, boxSize, scale, pan) {
                    scaledPageLayoutInViewport(displaySize, boxSize, scale, pan)
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds()
                        .onSizeChanged { boxSize = it },
                ) {
                    // Changing any key restarts the handler, so the when below installs the
                    // detector for the current mode. toPage reads scale, pan and rotation at call
                    // time, so those need no keys.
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
                                    // box centre and then translates by pan, and the outer box
                                    // rotates that by R about the same centre, so a page point q is
                                    // drawn at origin + center + R((q - center) * scale + pan).
                                    // Solving for q gives these lines. Example: box 1080x1920,
                                    // display 1080x1500, scale 2, pan zero, no rotation. Then
                                    // origin is (0, 210) and center is (540, 750), and a touch at
                                    // (540, 960) maps back to (540, 750), the page centre. Results
                                    // are in display-size pixels, before normalisation.
                                    val d = p - origin - center
                                    // Degrees to radians. Example at 90: c is about 0 and s is 1,
                                    // so d (0, 100) becomes u (100, about 0).
                                    val rad = pageRotation * PI / 180.0
                                    val c = cos(rad).toFloat()
                                    val s = sin(rad).toFloat()
                                    val u = Offset(d.x * c + d.y * s, -d.x * s + d.y * c)
                                    // Removes pan, undoes zoom and moves back from the centre to
                                    // the page corner. With scale 2, pan (40, 0) and u (140, 0), x
                                    // is 50 plus 540, which is 590.
                                    return (u - pan) / scale + center
                                }
                                when {
                                    // Crop mode takes over single-finger drags, so the page cannot
                                    // be panned or zoomed while selecting. Both corners are stored
                                    // in display-pixel page coordinates.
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
                                                // The corners are ordered with min and max, then
                                                // divided by the display size, and are not clamped.
                                                // Example: corners (100, 200) and (50, 400) on
                                                // 1000x2000 give 0.05, 0.1, 0.1, 0.2.
                                                val w = displaySize.width.toFloat()
                                                val h = displaySize.height.toFloat()
                                                pendingCrop = CropNormRect(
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
                                        // Every drag event moves the end corner, which redraws the
                                        // selection overlay while the finger moves.
                                        cropDragEnd = toPage(change.position)
                                    }
                                    // In project annotate mode a tap records a pending note
                                    // position and disables pan and zoom. Outside project mode
                                    // this branch is never chosen.
                                    projectMode && annotateMode -> detectTapGestures { tap ->
                                        if (displaySize.width > 0 && displaySize.height > 0) {
                                            val p = toPage(tap)
                                            // Example: display 1080x1512 and a page point of (540,
                                            // 756) give (0.5, 0.5). noteDraft is then emptied so
                                            // the dialog opens blank.
                                            pendingTap = Offset(p.x / displaySize.width, p.y / displaySize.height)
                                            noteDraft = ""
                                        }
                                    }
                                    else -> detectTransformGestures { _, panChange, zoomChange, _ ->
                                        scale = (scale * zoomChange).coerceIn(0.5f, 4f)
                                        // Zoom is clamped to 0.5–4 and pan is not limited.
                                        // Example: scale 3.5 times 1.2 gives 4.2, which is stored
                                        // as 4.
                                        pan += panChange
                                    }
                                }
                            },
                    ) {
                        // Rotation wraps the scaled box, so it turns the already zoomed and panned
                        // page about its centre. toPage undoes it as well.
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .rotate(pageRotation.toFloat()),
                        ) {
                            // The box is given exactly the display size in dp once measured, so
                            // overlays inside can use displaySize pixels directly. Until then it
                            // fills the width.
                            Box(
                                modifier = (
                                    if (displaySize.width > 0 && displaySize.height > 0) {
                                        with(density) {
                                            Modifier.size(displaySize.width.toDp(), displaySize.height.toDp())
                                        }
                                    } else {
                                        Modifier
                                            .fillMaxWidth()
                                            .wrapContentHeight()
                                    }
                                    ).graphicsLayer {
                                    // The graphics layer scales and pans the image and every
                                    // overlay in this box together, so they stay aligned at any
                                    // zoom.
                                    scaleX = scale
                                    scaleY = scale
                                    translationX = pan.x
                                    translationY = pan.y
                                },
                            ) {
                                // FillBounds stretches the bitmap to the box. Since the box keeps
                                // the image's aspect ratio, this does not distort it.
                                Image(
                                    bitmap = bitmap,
                                    contentDescription = "图解页",
                                    modifier = if (displaySize.width > 0) Modifier.fillMaxSize() else Modifier.fillMaxWidth(),
                                    contentScale = ContentScale.FillBounds,
                                )
                                // Highlights are drawn inside the scaled box from page fractions,
                                // so they zoom with the page.
                                if (projectMode && sizeHighlights.isNotEmpty() && displaySize.width > 0) {
                                    sizeHighlights.forEach { rect ->
                                        Box(
                                            modifier = Modifier
                                                .offset {
                                                    // Each side is at least 8 px. A highlight 0.002 wide
                                                    // on a 1000 px display would be 2 px and is drawn 8
                                                    // px wide.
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
                                // Ruler lines are drawn inside the scaled box and zoom with the
                                // page. Their touch strips are added separately further down.
                                if (projectMode && rulerEnabled && displaySize.width > 0) {
                                    RulerCanvasOverlay(rulers, displaySize, density)
                                }
                                // The overlay is shown only while a drag is in progress. Once
                                // onDragEnd clears both corners, the pending crop dialog takes
                                // over.
                                if (cropMode && displaySize.width > 0) {
                                    val start = cropDragStart
                                    val end = cropDragEnd
                                    if (start != null && end != null) {
                                        // Passes ordered corners as fractions of the display size
                                        // while the drag is in progress.
                                        CropSelectionOverlay(
                                            min(start.x, end.x) / displaySize.width,
                                            min(start.y, end.y) / displaySize.height,
                                            max(start.x, end.x) / displaySize.width,
                                            max(start.y, end.y) / displaySize.height,
                                            displaySize,
                                            density,
                                        )
                                    }
                                }
                                if (projectMode) {
                                    annotations.forEach { ann ->
                                        val preview = annotationPreview[ann.id]
                                        // A preview entry from an active drag takes priority over
                                        // the stored position.
                                        val x = preview?.first ?: ann.xNorm
                                        val y = preview?.second ?: ann.yNorm
                                        // A note without a stored position, or with the page or
                                        // viewport not yet measured, is not drawn.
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
                                                { nx, ny -> pendingMove = PendingAnnotationMove(ann.id, nx, ny) },
                                                { pendingEditAnn = ann },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Ruler hit strips sit outside the scaled box, in a layer turned with the
                    // page about the same centre, and are positioned from layout. Their touch
                    // targets therefore stay at viewport size at any zoom. They are drawn after
                    // the page box, so they sit on top of it.
                    if (projectMode && layout != null && rulerEnabled) {
                        // This layer turns with pageRotation about the viewport centre, the same
                        // as the page, so strips from the unrotated layout line up with the
                        // rotated ruler lines.
                        Box(modifier = Modifier.fillMaxSize().rotate(pageRotation.toFloat())) {
                            rulers.forEach { ruler ->
                                RulerHitStrip(
                                    ruler,
                                    layout,
                                    density,
                                    { rulerMenuTarget = ruler },
                                    { delta -> viewModel.adjustRuler(ruler.id, delta) },
                                )
                            }
                        }
                    }
                }
            } else {
                // Shown until the view model provides a rendered page image.
                Text(
                    text = "正在渲染…",
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // Placed last in the box so it sits above the page. It is the only control for leaving
            // fullscreen.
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
            if (projectMode && !fullscreen && sizeHighlightCompare != null) {
                // The delegated property cannot be smart-cast after the null check, so it is read
                // once with !! into a local.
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
                    // Previous is disabled on the first page.
                    IconButton(
                        onClick = viewModel::prevPage,
                        modifier = Modifier.size(40.dp),
                        enabled = pageIndex > 0,
                    ) {
                        Icon(Icons.Filled.ChevronLeft, contentDescription = null)
                    }
                    // The total is shown as at least 1, so a pattern with no known page count
                    // shows "1 / 1".
                    Text(
                        text = "${pageIndex + 1} / ${pageCount.coerceAtLeast(1)}",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Next is enabled only before the last page. With a page count of 0 or 1 it
                    // stays disabled.
                    IconButton(
                        onClick = viewModel::nextPage,
                        modifier = Modifier.size(40.dp),
                        enabled = pageIndex < pageCount - 1,
                    ) {
                        Icon(Icons.Filled.ChevronRight, contentDescription = null)
                    }
                }
                if (!fullscreen) {
                    // The crop toggle is disabled while a crop save is running, so crop mode
                    // cannot change mid-save.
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
                        // A tap toggles rulers on and off. A long press opens the add menu
                        // anchored to this box.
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
                                // A small dot in the corner of the ruler icon.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(8.dp)
                                        .background(MaterialTheme.colorScheme.tertiary, CircleShape),
                                )
                            }
                        }
                        // Each item adds a ruler, true for horizontal and false for vertical, then
                        // closes the menu.
                        DropdownMenu(
                            expanded = rulerIconMenu,
                            onDismissRequest = { rulerIconMenu = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text("横向标尺") },
                                onClick = {
                                    viewModel.addRuler(true)
                                    rulerIconMenu = false
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("纵向标尺") },
                                onClick = {
                                    viewModel.addRuler(false)
                                    rulerIconMenu = false
                                },
                            )
                        }
                    }
                    // Annotate mode can be toggled even when crop mode is on. In the page gesture
                    // handler, crop mode takes priority.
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
