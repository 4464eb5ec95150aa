package com.lorlenor.app.ui.pattern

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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.lorlenor.shared.domain.model.ReaderRuler
import com.lorlenor.shared.domain.service.SizeHighlightRect
import kotlin.math.roundToInt

// Callbacks and small composables behind the reader's bookmark, annotation,
// zoom and pan, and ruler controls.
private fun onBackClick(navController: NavHostController) {
    navController.popBackStack()
}

private fun onBookmarkClick(
    viewModel: PatternReaderViewModel,
    pageBookmarkedState: State<Boolean>,
    pageIndexState: State<Int>,
    bookmarkNameDraftState: MutableState<String>,
    showBookmarkNameDialogState: MutableState<Boolean>,
) {
    // An already bookmarked page is unbookmarked at once with no dialog. Only adding a bookmark
    // asks for a name, prefilled with a draft.
    if (pageBookmarkedOf(pageBookmarkedState)) {
        viewModel.removeCurrentPageBookmark()
    } else {
        // The page index is zero-based, so the default name shows index 0 as page 1.
        setBookmarkNameDraft(bookmarkNameDraftState, "第 ${pageIndexOf(pageIndexState) + 1} 页")
        setShowBookmarkNameDialog(showBookmarkNameDialogState, true)
    }
}

@Composable
private fun BookmarkIcon(pageBookmarkedState: State<Boolean>) {
    // The one bookmarked flag drives the icon, its description and its tint together, so they
    // never disagree.
    Icon(
        imageVector = if (pageBookmarkedOf(pageBookmarkedState)) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = if (pageBookmarkedOf(pageBookmarkedState)) "移除书签" else "添加书签",
        modifier = Modifier.size(20.dp),
        tint = if (pageBookmarkedOf(pageBookmarkedState)) {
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
    setFullscreen(fullscreenState, true)
}

private fun onAnnotFontSizeChange(viewModel: PatternReaderViewModel, size: Float) {
    viewModel.setAnnotFontSize(size)
}

@Composable
private fun FontSizeLabel(size: Float) {
    // toInt truncates, so 14.7 shows as 14.
    Text("${size.toInt()}号")
}

private fun onAnnotColorChange(viewModel: PatternReaderViewModel, argb: Int) {
    viewModel.setAnnotColorArgb(argb)
}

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

private fun graphicsLayerBlock(
    scaleState: MutableFloatState,
    panOffsetState: MutableState<Offset>,
    graphicsLayer: GraphicsLayerScope,
) {
    // The same factor on both axes keeps the page's aspect ratio while zooming.
    graphicsLayer.scaleX = scaleOf(scaleState)
    graphicsLayer.scaleY = scaleOf(scaleState)
    graphicsLayer.translationX = panOffsetOf(panOffsetState).x
    graphicsLayer.translationY = panOffsetOf(panOffsetState).y
    // Pivot at the centre, so zoom grows evenly in all directions. The pan offset is then applied
    // on top of that centred scale.
    graphicsLayer.transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0.5f, 0.5f)
}

// The highlight rect is in normalized page coordinates; scale it to the laid-out page size.
private fun highlightOffset(hl: SizeHighlightRect, layoutPageSize: IntSize, density: Density): IntOffset {
    // Multiply the normalized fractions by the laid-out page size and round to whole pixels. For
    // example, left 0.25 on an 800 px wide page gives x = 200, and top 0.1 on a 1200 px tall page
    // gives y = 120.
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
    // This builds a new map and stores it, replacing any earlier preview for the same annotation
    // id. Previews for other annotations are kept.
    setAnnotationPreview(annotationPreviewState, annotationPreviewOf(annotationPreviewState) + (ann.id to (nx to ny)))
}

private fun requestAnnotationMove(
    ann: ReaderAnnotationUi,
    pendingMoveState: MutableState<PendingAnnotationMove?>,
    nx: Float,
    ny: Float,
) {
    // This only records the requested target. Nothing is sent to the view model here.
    setPendingMove(pendingMoveState, PendingAnnotationMove(ann.id, nx, ny))
}

private fun requestAnnotationEdit(ann: ReaderAnnotationUi, pendingEditAnnState: MutableState<ReaderAnnotationUi?>) {
    setPendingEditAnn(pendingEditAnnState, ann)
}

private fun openRulerMenu(ruler: ReaderRuler, rulerMenuTargetState: MutableState<ReaderRuler?>) {
    setRulerMenuTarget(rulerMenuTargetState, ruler)
}

private fun onRulerAdjust(viewModel: PatternReaderViewModel, ruler: ReaderRuler, deltaNorm: Float) {
    viewModel.adjustRuler(ruler.id, deltaNorm)
}

private fun onExitFullscreen(fullscreenState: MutableState<Boolean>) {
    setFullscreen(fullscreenState, false)
}

private fun onCropToggle(viewModel: PatternReaderViewModel, cropModeState: State<Boolean>) {
    // The new mode is the negation of the state's current value. A stale state would therefore
    // flip it the wrong way.
    viewModel.setCropMode(!cropModeOf(cropModeState))
}

@Composable
private fun CropIcon(cropModeState: State<Boolean>) {
    Icon(
        imageVector = Icons.Filled.Crop,
        contentDescription = if (cropModeOf(cropModeState)) "取消选取" else "选取加入图解图片",
        modifier = Modifier.size(22.dp),
        tint = if (cropModeOf(cropModeState)) {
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
    setRulerIconMenu(rulerIconMenuState, true)
}

private fun onRulerIconMenuClose(rulerIconMenuState: MutableState<Boolean>) {
    setRulerIconMenu(rulerIconMenuState, false)
}

@Composable
private fun ColumnScope.RulerMenuItems(viewModel: PatternReaderViewModel, rulerIconMenuState: MutableState<Boolean>) {
    // Each item closes the menu before adding. Passing true adds a horizontal line and false adds
    // a vertical one, matching the labels.
    DropdownMenuItem(
        text = { Text("添加横向记号线") },
        onClick = {
            setRulerIconMenu(rulerIconMenuState, false)
            viewModel.addRuler(true)
        },
    )
    DropdownMenuItem(
        text = { Text("添加纵向记号线") },
        onClick = {
            setRulerIconMenu(rulerIconMenuState, false)
            viewModel.addRuler(false)
        },
    )
}

private fun onAnnotateToggle(viewModel: PatternReaderViewModel, annotateModeState: State<Boolean>) {
    viewModel.setAnnotateMode(!annotateModeOf(annotateModeState))
}
