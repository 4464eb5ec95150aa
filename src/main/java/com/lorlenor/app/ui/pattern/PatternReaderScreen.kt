package com.lorlenor.app.ui.pattern

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.ReaderRuler
import com.lorlenor.shared.domain.service.SizeHighlightRect
import com.lorlenor.shared.platform.PdfPageImage
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

// Small helpers that read and write the screen's Compose state values, and a
// helper that builds the Koin parameters for the reader.

internal fun createReaderParameters(patternId: String, projectId: String, initialPage: Int?, initialCrop: Boolean): ParametersHolder =
    parametersOf(patternId, projectId, initialPage, initialCrop)

/**
 * Reading .value inside these helpers still counts as a snapshot read. A composable that calls
 * them during composition recomposes when the value changes. Caching the result in a remember
 * would drop that link.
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

internal fun readPendingTap(state: MutableState<androidx.compose.ui.geometry.Offset?>): androidx.compose.ui.geometry.Offset? = state.value

/**
 * Each write assigns the state and schedules recomposition of every scope that read it. Writing
 * null clears the pending tap.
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

/**
 * The edit target and the pending edit annotation are separate states. Setting one leaves the
 * other unchanged.
 */
internal fun writeEditTarget(state: MutableState<ReaderAnnotationUi?>, value: ReaderAnnotationUi?) {
    state.value = value
}

internal fun readPendingEditAnn(state: MutableState<ReaderAnnotationUi?>): ReaderAnnotationUi? = state.value

internal fun writePendingEditAnn(state: MutableState<ReaderAnnotationUi?>, value: ReaderAnnotationUi?) {
    state.value = value
}

internal fun readPendingMove(state: MutableState<PendingAnnotationMove?>): PendingAnnotationMove? = state.value

/**
 * Writing null clears the pending annotation move.
 */
internal fun writePendingMove(state: MutableState<PendingAnnotationMove?>, value: PendingAnnotationMove?) {
    state.value = value
}

/**
 * The preview map is replaced as a whole. Readers are notified only when a new map is assigned
 * through the write helper. Changing the contents of the map already held would not trigger
 * recomposition.
 */
internal fun readAnnotationPreview(state: MutableState<Map<String, Pair<Float, Float>>>): Map<String, Pair<Float, Float>> = state.value

internal fun writeAnnotationPreview(state: MutableState<Map<String, Pair<Float, Float>>>, value: Map<String, Pair<Float, Float>>) {
    state.value = value
}

internal fun isFullscreen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Like the other writers, this only stores the flag. Any effect of entering or leaving fullscreen
 * comes from composables that read it.
 */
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

/**
 * The crop drag start and end are held in separate states. Code that needs both must read both and
 * handle either being null.
 */
internal fun writeCropDragStart(state: MutableState<androidx.compose.ui.geometry.Offset?>, value: androidx.compose.ui.geometry.Offset?) {
    state.value = value
}

internal fun readCropDragEnd(state: MutableState<androidx.compose.ui.geometry.Offset?>): androidx.compose.ui.geometry.Offset? = state.value

internal fun writeCropDragEnd(state: MutableState<androidx.compose.ui.geometry.Offset?>, value: androidx.compose.ui.geometry.Offset?) {
    state.value = value
}

internal fun readPendingCrop(state: MutableState<CropNormRect?>): CropNormRect? = state.value

/**
 * Writing null discards the pending crop rectangle.
 */
internal fun writePendingCrop(state: MutableState<CropNormRect?>, value: CropNormRect?) {
    state.value = value
}
