/*
 * Drives a PDF pattern reader screen. The init block loads the pattern and restores the saved
 * page, zoom and per-page ruler and rotation state, then opens a PdfSession off the main thread
 * and renders the page, annotations, size highlights and bookmark state. Page changes go through
 * goToPage, which saves the outgoing page's ruler and rotation into pageUiStates before loading
 * the incoming page's, then re-renders and persists. Edits update both the exposed flows and that
 * per-page map, then call persistState. persistState writes a ProjectReaderState when there is a
 * project id and a PatternProgress otherwise.
 */
package com.lorlenor.app.ui.pattern

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.pattern.PatternOcrIndexer
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternProgress
import com.lorlenor.shared.domain.model.ProjectAnnotation
import com.lorlenor.shared.domain.model.ProjectBookmarkStore
import com.lorlenor.shared.domain.model.ProjectReaderState
import com.lorlenor.shared.domain.model.ReaderRuler
import com.lorlenor.shared.domain.model.ReaderRulerPageState
import com.lorlenor.shared.domain.model.ReaderRulers
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.service.OcrToken
import com.lorlenor.shared.domain.service.PatternOcrCache
import com.lorlenor.shared.domain.service.PatternSizesParser
import com.lorlenor.shared.domain.service.SizeHighlightContext
import com.lorlenor.shared.domain.service.SizeHighlightContextBuilder
import com.lorlenor.shared.domain.service.SizeHighlightPageDebug
import com.lorlenor.shared.domain.service.SizeHighlightRect
import com.lorlenor.shared.domain.service.SizeHighlightService
import com.lorlenor.shared.domain.service.SizeHighlightSource
import com.lorlenor.shared.domain.service.SizeNumberHighlighter
import com.lorlenor.shared.domain.service.YarnRequirementsParser
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.PdfDocumentEngine
import com.lorlenor.shared.platform.PdfPageImage
import com.lorlenor.shared.platform.PdfSession
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null or blank projectId gives standalone reading: only page progress is saved, and
 * annotations, the ruler toggle and size highlights are turned off. A non-negative initialPage
 * overrides the saved page, and initialCropMode enters crop mode once loading finishes.
 */
class PatternReaderViewModel(
    private val patternRepo: PatternRepository,
    private val projectRepo: ProjectRepository,
    private val pdfEngine: PdfDocumentEngine,
    private val ocrCache: PatternOcrCache,
    private val ocrIndexer: PatternOcrIndexer,
    private val sizeHighlightService: SizeHighlightService,
    private val bookmarkStore: ProjectBookmarkStore,
    private val fileStore: AppFileStore,
    private val patternId: String,
    private val projectId: String?,
    private val initialPage: Int? = null,
    private val initialCropMode: Boolean = false,
) : ViewModel() {

    /**
     * Stays null until the repository answers, and also if the pattern id is not found.
     */
    private val _pattern = MutableStateFlow<Pattern?>(null)
    val pattern = _pattern.asStateFlow()

    /**
     * Zero-based page index, clamped to the session's page range once the PDF is open.
     */
    private val _pageIndex = MutableStateFlow(0)
    val pageIndex = _pageIndex.asStateFlow()

    private val _pageCount = MutableStateFlow(0)
    val pageCount = _pageCount.asStateFlow()

    private val _pageBookmarked = MutableStateFlow(false)
    val pageBookmarked = _pageBookmarked.asStateFlow()

    private val _pageImage = MutableStateFlow<PdfPageImage?>(null)
    val pageImage = _pageImage.asStateFlow()

    private val _annotations = MutableStateFlow<List<ReaderAnnotationUi>>(emptyList())
    val annotations = _annotations.asStateFlow()

    private val _annotateMode = MutableStateFlow(false)
    val annotateMode = _annotateMode.asStateFlow()

    /**
     * Kept within 0.5 to 4 both when restored and in setZoom.
     */
    private val _zoom = MutableStateFlow(1f)
    val zoom = _zoom.asStateFlow()

    private val _rulerEnabled = MutableStateFlow(false)
    val rulerEnabled = _rulerEnabled.asStateFlow()

    private val _rulers = MutableStateFlow<List<ReaderRuler>>(emptyList())
    val rulers = _rulers.asStateFlow()

    private val _pageRotation = MutableStateFlow(0)
    val pageRotation = _pageRotation.asStateFlow()

    /**
     * Font size for new annotations, kept within 10 to 28 by setAnnotFontSize.
     */
    private val _annotFontSize = MutableStateFlow(14f)
    val annotFontSize = _annotFontSize.asStateFlow()

    private val _annotColorArgb = MutableStateFlow(0xFFE53935.toInt())
    val annotColorArgb = _annotColorArgb.asStateFlow()

    /**
     * Size label that picks which numbers are highlighted. It is set only in project mode.
     */
    private val _selectedSizeLabel = MutableStateFlow<String?>(null)
    val selectedSizeLabel = _selectedSizeLabel.asStateFlow()

    private val _sizeHighlights = MutableStateFlow<List<SizeHighlightRect>>(emptyList())
    val sizeHighlights = _sizeHighlights.asStateFlow()

    private val _sizeHighlightCompare = MutableStateFlow<SizeHighlightCompareUi?>(null)
    val sizeHighlightCompare = _sizeHighlightCompare.asStateFlow()

    /**
     * Also set to true again by the indexer's progress callback while an OCR cache is being built.
     */
    private val _sizeHighlightBusy = MutableStateFlow(false)
    val sizeHighlightBusy = _sizeHighlightBusy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _info = MutableStateFlow<String?>(null)
    val info = _info.asStateFlow()

    private val _cropMode = MutableStateFlow(false)
    val cropMode = _cropMode.asStateFlow()

    private val _cropBusy = MutableStateFlow(false)
    val cropBusy = _cropBusy.asStateFlow()

    /**
     * Owned by this view model. It is assigned only after a successful open and closed in
     * onCleared.
     */
    private var session: PdfSession? = null
    private var sizeLabels: List<String> = emptyList()
    /**
     * Null until the first highlight request. After that, the same map serves every page of this
     * pattern.
     */
    private var tokensByPage: Map<Int, List<OcrToken>>? = null
    /**
     * Built once in init from the selected size. If it stays null, size highlighting is skipped.
     */
    private var highlightContext: SizeHighlightContext? = null
    private var highlightJob: Job? = null
    /**
     * Holds the pending debounced save that setZoom starts, so a newer zoom change can cancel it.
     */
    private var zoomPersistJob: Job? = null
    /**
     * Per-page ruler and rotation state keyed by page index. The current page's entry can lag the
     * flows until stashCurrentPageState copies them in.
     */
    private val pageUiStates = mutableMapOf<Int, PageReaderUiState>()

    init {
        viewModelScope.launch {
            val p = patternRepo.getById(patternId)
            _pattern.value = p
            if (p == null) {
                _error.value = "图解不存在"
                return@launch
            }
            // The ordered size labels come from the pattern's sizes JSON. They supply the default
            // selection below.
            val sizeEntries = PatternSizesParser.parse(p.sizesJson)
            sizeLabels = SizeNumberHighlighter.orderedLabels(sizeEntries)

            var startPage = 0
            // In standalone mode the start page is the pattern's stored progress. A missing or
            // negative value becomes page 0.
            if (projectId.isNullOrBlank()) {
                val progress = patternRepo.getProgress(patternId)
                startPage = (progress?.currentPage ?: 0).coerceAtLeast(0)
            } else {
                val project = projectRepo.getById(projectId)
                // The project's own label is used if it is not blank. Otherwise the first parsed
                // label is used, and the result is null if the pattern lists no sizes.
                _selectedSizeLabel.value = project?.selectedSizeLabel?.takeIf { it.isNotBlank() }
                    ?: sizeLabels.firstOrNull()
                val yarnHint = YarnRequirementsParser.parse(p.yarnRequirementsJson).text
                highlightContext = _selectedSizeLabel.value?.let { size ->
                    SizeHighlightContextBuilder.build(sizeEntries, size, yarnHint)
                }
                projectRepo.getReaderState(projectId)?.let { rs ->
                    startPage = rs.currentPage.coerceAtLeast(0)
                    // A saved zoom of 6 is restored as 4, and one of 0.2 as 0.5.
                    _zoom.value = rs.zoom.coerceIn(0.5f, 4f)
                    rs.rulerPages.forEach { row ->
                        pageUiStates[row.pageIndex] = PageReaderUiState(
                            rulerEnabled = row.rulerEnabled,
                            rulers = row.rulers,
                            rotationDegrees = row.rotationDegrees,
                        )
                    }
                    // Older saves keep a single ruler set instead of per-page states
                    if (pageUiStates.isEmpty() && rs.rulerEnabled) {
                        // Saved rulers are preferred. fromLegacy rebuilds them from the two single
                        // positions only when the list is empty.
                        val legacy = rs.rulers.ifEmpty {
                            ReaderRulers.fromLegacy(rs.rulerNorm, rs.rulerVNorm)
                        }
                        // The legacy set is attached to the saved start page, because initialPage
                        // is applied only afterwards.
                        pageUiStates[startPage] = PageReaderUiState(
                            rulerEnabled = true,
                            rulers = legacy,
                        )
                    }
                }
            }
            // A negative requested page is ignored, and the restored page is kept.
            initialPage?.let { requested ->
                if (requested >= 0) startPage = requested
            }

            // NonCancellable lets the open finish even if the scope is cancelled meanwhile, so a
            // session that was opened can still be closed just below.
            val opened = withContext(NonCancellable + Dispatchers.Default) {
                p.pdfPath?.let { pdfEngine.open(it) }
            }
            // If the view model was cleared during the open, onCleared has already run and seen no
            // session, so this session is closed here and never stored.
            if (!isActive) {
                opened?.close()
                return@launch
            }
            session = opened
            session ?: run {
                _error.value = "无法打开 PDF"
                return@launch
            }
            _pageCount.value = session!!.pageCount
            // With 10 pages, a start page of 12 becomes 9. With 0 pages the upper bound is coerced
            // to 0, so the index becomes 0.
            _pageIndex.value = startPage.coerceIn(0, (session!!.pageCount - 1).coerceAtLeast(0))
            // The per-page state must be applied before anything is persisted. Otherwise
            // persistState would stash default ruler values over the restored ones.
            applyPageState(_pageIndex.value)
            renderCurrentPage()
            refreshAnnotations()
            refreshSizeHighlights()
            refreshBookmarkState()
            // Writes the clamped start page back, so an out-of-range saved page is corrected at
            // once.
            persistState()
            if (initialCropMode) {
                setCropMode(true)
            }
        }
    }

    fun isProjectMode(): Boolean = !projectId.isNullOrBlank()

    /**
     * Reading a page inserts a default entry if there is none. rulerPagesSnapshot later drops
     * these all-default entries.
     */
    private fun pageState(page: Int = _pageIndex.value): PageReaderUiState =
        pageUiStates.getOrPut(page) { PageReaderUiState() }

    /**
     * Must run while _pageIndex still points at the outgoing page. goToPage and persistState both
     * call it first.
     */
    private fun stashCurrentPageState() {
        pageUiStates[_pageIndex.value] = PageReaderUiState(
            rulerEnabled = _rulerEnabled.value,
            rulers = _rulers.value,
            rotationDegrees = _pageRotation.value,
        )
    }

    private fun applyPageState(page: Int) {
        val state = pageState(page)
        _rulerEnabled.value = state.rulerEnabled
        _rulers.value = state.rulers
        _pageRotation.value = state.rotationDegrees
    }

    /**
     * Writes the new state to the map and the three flows together, so the UI and the saved state
     * agree.
     */
    private fun updateCurrentPageState(transform: (PageReaderUiState) -> PageReaderUiState) {
        val next = transform(pageState())
        pageUiStates[_pageIndex.value] = next
        _rulerEnabled.value = next.rulerEnabled
        _rulers.value = next.rulers
        _pageRotation.value = next.rotationDegrees
    }

    /**
     * Only pages whose ruler is on, that have rulers, or that are rotated are kept. They are
     * ordered by page so the saved list is stable.
     */
    private fun rulerPagesSnapshot(): List<ReaderRulerPageState> =
        pageUiStates.map { (page, state) ->
            ReaderRulerPageState(
                pageIndex = page,
                rulerEnabled = state.rulerEnabled,
                rulers = state.rulers,
                rotationDegrees = state.rotationDegrees,
            )
        }.filter { it.rulerEnabled || it.rulers.isNotEmpty() || it.rotationDegrees != 0 }
            .sortedBy { it.pageIndex }

    /**
     * Annotate mode excludes the ruler and crop. The ruler is switched off in both the flow and
     * this page's stored state.
     */
    fun setAnnotateMode(enabled: Boolean) {
        if (!isProjectMode()) return
        _annotateMode.value = enabled
        if (enabled) {
            updateCurrentPageState { it.copy(rulerEnabled = false) }
            _cropMode.value = false
        }
    }

    /**
     * Turning crop on switches annotate mode off and clears the pending info and error messages.
     * It does not touch the ruler.
     */
    fun setCropMode(enabled: Boolean) {
        _cropMode.value = enabled
        if (enabled) {
            _annotateMode.value = false
            _info.value = null
            _error.value = null
        }
    }

    /** 将 PDF 的框选区域截取为 PNG，并加入图解图片 */
    fun saveCropAsPatternImage(left: Float, top: Float, right: Float, bottom: Float) {
        viewModelScope.launch {
            val p = _pattern.value ?: run {
                _error.value = "图解不存在"
                return@launch
            }
            // A blank path is treated the same as having no PDF.
            val pdfPath = p.pdfPath?.takeIf { it.isNotBlank() } ?: run {
                _error.value = "无 PDF，无法截取"
                return@launch
            }
            _cropBusy.value = true
            _error.value = null
            _info.value = null
            try {
                // The millisecond timestamp gives repeated crops of one pattern separate file
                // names.
                val fileName = "pattern_${p.id}_crop_${currentTimeMillis()}.png"
                // Trailing slashes or backslashes are trimmed from the directory, so exactly one
                // "/" joins it to the file name.
                val outPath = fileStore.patternsDir().trimEnd('/', '\\') + "/" + fileName
                val ok = withContext(Dispatchers.IO) {
                    // Crops the page that is current when the IO block runs, using the rectangle
                    // exactly as the caller passed it.
                    pdfEngine.cropPageToPng(
                        pdfPath,
                        _pageIndex.value,
                        left,
                        top,
                        right,
                        bottom,
                        outPath,
                    )
                }
                if (ok) {
                    val now = currentTimeMillis()
                    // The new image is appended to the list. It becomes the cover only when the
                    // pattern has none yet.
                    val updated = p.copy(
                        imagePaths = p.imagePaths + outPath,
                        coverImagePath = p.coverImagePath ?: outPath,
                        updatedAt = now,
                    )
                    // The record is saved before the flow is updated, so the UI shows only what
                    // was stored.
                    patternRepo.upsert(updated)
                    _pattern.value = updated
                    _info.value = "已加入图解图片，可继续框选"
                } else {
                    _error.value = "截取失败，请重试"
                }
            } finally {
                // In finally, so the busy flag is cleared even if cropping or saving throws.
                _cropBusy.value = false
            }
        }
    }

    fun setAnnotFontSize(size: Float) {
        _annotFontSize.value = size.coerceIn(10f, 28f)
    }

    fun setAnnotColorArgb(argb: Int) {
        _annotColorArgb.value = argb
    }

    /**
     * Example: zoom 3.5 times factor 1.5 gives 5.25, which setZoom clamps to 4.
     */
    fun adjustZoomBy(factor: Float) {
        setZoom(_zoom.value * factor)
    }

    fun setZoom(value: Float) {
        val clamped = value.coerceIn(0.5f, 4f)
        // An unchanged value returns early, so pinching at a limit starts no save.
        if (_zoom.value == clamped) return
        _zoom.value = clamped
        // Each change cancels the pending save. A burst of changes is saved once, 400 ms after the
        // last one.
        zoomPersistJob?.cancel()
        zoomPersistJob = viewModelScope.launch {
            delay(400)
            persistState()
        }
    }

    fun toggleRuler() {
        if (!isProjectMode()) return
        // Turning the ruler on with no rulers on this page seeds the default pair. Turning it off
        // keeps the rulers for next time.
        updateCurrentPageState { state ->
            if (!state.rulerEnabled) {
                state.copy(
                    rulerEnabled = true,
                    rulers = state.rulers.ifEmpty { ReaderRulers.defaultPair() },
                )
            } else {
                state.copy(rulerEnabled = false)
            }
        }
        // The ruler excludes annotate and crop modes, just as those modes exclude the ruler.
        _annotateMode.value = false
        _cropMode.value = false
        viewModelScope.launch { persistState() }
    }

    fun addRuler(horizontal: Boolean) {
        if (!isProjectMode()) return
        val current = _rulers.value
        val sameAxisCount = current.count { if (horizontal) it.isHorizontal else it.isVertical }
        // New rulers on one axis are spaced 0.12 apart from 0.35. The third gets 0.59, and the
        // sixth would get 0.95 but is clamped to 0.92.
        val pos = (0.35f + sameAxisCount * 0.12f).coerceIn(0.08f, 0.92f)
        val ruler = ReaderRuler(
            id = randomUuid(),
            orientation = if (horizontal) "H" else "V",
            positionNorm = pos,
            pinned = false,
        )
        updateCurrentPageState { state ->
            state.copy(
                rulerEnabled = true,
                rulers = state.rulers + ruler,
            )
        }
        _annotateMode.value = false
        viewModelScope.launch { persistState() }
    }

    /**
     * The change is relative. Pinned rulers ignore it, and an unknown id does nothing. A ruler at
     * 0.95 moved by 0.1 stops at 1.
     */
    fun adjustRuler(id: String, deltaNorm: Float) {
        val list = _rulers.value.toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return
        val r = list[idx]
        if (r.pinned) return
        list[idx] = r.copy(positionNorm = (r.positionNorm + deltaNorm).coerceIn(0f, 1f))
        updateCurrentPageState { it.copy(rulers = list) }
        viewModelScope.launch { persistState() }
    }

    /**
     * Only the pin flag changes; the position stays the same.
     */
    fun setRulerPinned(id: String, pinned: Boolean) {
        val list = _rulers.value.toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return
        list[idx] = list[idx].copy(pinned = pinned)
        updateCurrentPageState { it.copy(rulers = list) }
        viewModelScope.launch { persistState() }
    }

    fun deleteRuler(id: String) {
        val next = _rulers.value.filterNot { it.id == id }
        // Deleting the last ruler on a page also turns the ruler off, so an enabled ruler always
        // has at least one line.
        updateCurrentPageState { state ->
            state.copy(
                rulers = next,
                rulerEnabled = next.isNotEmpty() && state.rulerEnabled,
            ).let { updated ->
                if (next.isEmpty()) updated.copy(rulerEnabled = false) else updated
            }
        }
        viewModelScope.launch { persistState() }
    }

    fun rotatePageClockwise() {
        // Steps through 0, 90, 180 and 270; 270 wraps back to 0.
        val next = (_pageRotation.value + 90) % 360
        updateCurrentPageState { it.copy(rotationDegrees = next) }
        viewModelScope.launch { persistState() }
    }

    /**
     * Order matters: stash the old page, switch the index, apply the new page's state, then render
     * and refresh. Saving comes last, so it records the new page.
     */
    private suspend fun goToPage(index: Int) {
        stashCurrentPageState()
        _pageIndex.value = index
        applyPageState(index)
        renderCurrentPage()
        refreshAnnotations()
        refreshSizeHighlights()
        refreshBookmarkState()
        persistState()
    }

    fun addNamedBookmark(name: String) {
        val pid = projectId ?: return
        // Adds a named bookmark for the current page of this project and sets the bookmarked flag.
        bookmarkStore.add(pid, _pageIndex.value, name)
        _pageBookmarked.value = true
        _info.value = "已加入书签"
    }

    fun removeCurrentPageBookmark() {
        val pid = projectId ?: return
        // Does nothing if no bookmark exists on the current page.
        val bm = bookmarkStore.find(pid, _pageIndex.value) ?: return
        bookmarkStore.delete(bm.id)
        _pageBookmarked.value = false
        _info.value = "已移除书签"
    }

    private fun refreshBookmarkState() {
        val pid = projectId ?: run {
            _pageBookmarked.value = false
            return
        }
        _pageBookmarked.value = bookmarkStore.isBookmarked(pid, _pageIndex.value)
    }

    /**
     * Both bounds checks run before launching, so no coroutine starts at either end of the
     * document.
     */
    fun prevPage() {
        if (_pageIndex.value <= 0) return
        viewModelScope.launch { goToPage(_pageIndex.value - 1) }
    }

    fun nextPage() {
        // With a page count of 0 the limit is -1, so nextPage does nothing.
        if (_pageIndex.value >= _pageCount.value - 1) return
        viewModelScope.launch { goToPage(_pageIndex.value + 1) }
    }

    fun addAnnotation(xNorm: Float, yNorm: Float, note: String) {
        val pid = projectId ?: return
        // Blank notes are rejected. Kept notes are trimmed, and their position is clamped to the
        // page.
        if (note.isBlank()) return
        viewModelScope.launch {
            // New annotations take the current font size and colour picker values and are stored
            // on the current page.
            projectRepo.upsertProjectAnnotation(
                ProjectAnnotation(
                    id = randomUuid(),
                    projectId = pid,
                    patternId = patternId,
                    page = _pageIndex.value,
                    xNorm = xNorm.coerceIn(0f, 1f),
                    yNorm = yNorm.coerceIn(0f, 1f),
                    note = note.trim(),
                    fontSize = _annotFontSize.value,
                    colorArgb = _annotColorArgb.value,
                    createdAt = currentTimeMillis(),
                )
            )
            refreshAnnotations()
        }
    }

    fun updateAnnotation(id: String, note: String) {
        val pid = projectId ?: return
        if (note.isBlank()) return
        viewModelScope.launch {
            // The lookup only covers the current page's annotations. An id from another page is
            // left unchanged.
            val existing = projectRepo.listProjectAnnotations(pid, _pageIndex.value)
                .find { it.id == id } ?: return@launch
            projectRepo.upsertProjectAnnotation(existing.copy(note = note.trim()))
            refreshAnnotations()
        }
    }

    fun deleteAnnotation(id: String) {
        if (!isProjectMode()) return
        viewModelScope.launch {
            projectRepo.deleteProjectAnnotation(id)
            refreshAnnotations()
        }
    }

    /**
     * Only the position changes; the note, font and colour are kept from the stored record.
     */
    fun moveAnnotation(id: String, xNorm: Float, yNorm: Float) {
        val pid = projectId ?: return
        viewModelScope.launch {
            val existing = projectRepo.listProjectAnnotations(pid, _pageIndex.value)
                .find { it.id == id } ?: return@launch
            projectRepo.upsertProjectAnnotation(
                existing.copy(
                    xNorm = xNorm.coerceIn(0f, 1f),
                    yNorm = yNorm.coerceIn(0f, 1f),
                )
            )
            refreshAnnotations()
        }
    }

    /**
     * Reloads only the current page's annotations from the repository and maps them to UI rows.
     */
    private suspend fun refreshAnnotations() {
        val pid = projectId
        if (pid.isNullOrBlank()) {
            _annotations.value = emptyList()
            return
        }
        _annotations.value = projectRepo.listProjectAnnotations(pid, _pageIndex.value).map {
            ReaderAnnotationUi(
                id = it.id,
                xNorm = it.xNorm,
                yNorm = it.yNorm,
                note = it.note,
                fontSize = it.fontSize,
                colorArgb = it.colorArgb,
            )
        }
    }

    private fun refreshSizeHighlights() {
        // Cancelling the previous job first stops results for an earlier page or size from
        // overwriting the current ones.
        highlightJob?.cancel()
        if (!isProjectMode()) {
            _sizeHighlights.value = emptyList()
            _sizeHighlightCompare.value = null
            return
        }
        val label = _selectedSizeLabel.value
        val ctx = highlightContext
        // If there is no label, no parsed sizes or no context, the highlights and comparison are
        // cleared and no work starts.
        if (label.isNullOrBlank() || sizeLabels.isEmpty() || ctx == null) {
            _sizeHighlights.value = emptyList()
            _sizeHighlightCompare.value = null
            return
        }
        val pattern = _pattern.value ?: return
        val path = pattern.pdfPath ?: return
        // The page is read before launching, so the job works on the page that was current when it
        // was called.
        val page = _pageIndex.value
        highlightJob = viewModelScope.launch {
            _sizeHighlightBusy.value = true
            try {
                val tokensByPage = withContext(Dispatchers.Default) {
                    ensureTokensLoaded(patternId, path)
                }
                val debug = withContext(Dispatchers.Default) {
                    sizeHighlightService.debugForPage(patternId, page, ctx, tokensByPage)
                }
                _sizeHighlights.value = debug.locatedRects
                _sizeHighlightCompare.value = buildCompareUi(debug, label)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                _sizeHighlights.value = emptyList()
                _sizeHighlightCompare.value = null
            } finally {
                // Only the job that is still current clears the busy flag. A newer job started
                // after this one was cancelled keeps it set.
                if (highlightJob === coroutineContext[Job]) _sizeHighlightBusy.value = false
            }
        }
    }

    /**
     * Each hit is shown as its text, with its context in full-width parentheses when there is one.
     * For example, hit "38" with context "X" becomes "38（X）". Located rectangle texts are
     * deduplicated, and the page number is shown 1-based.
     */
    private fun buildCompareUi(debug: SizeHighlightPageDebug, sizeLabel: String): SizeHighlightCompareUi {
        val sourceName = when (debug.source) {
            SizeHighlightSource.DeepSeek -> "DeepSeek"
            SizeHighlightSource.Local -> "本地规则"
        }
        val expectedText = debug.pageHits.joinToString(" · ") { hit ->
            val ctx = hit.context
            if (ctx.isBlank()) hit.text else "${hit.text}（$ctx）"
        }.ifBlank { "（本页无）" }
        val locatedText = debug.locatedRects
            .map { it.text }
            .distinct()
            .joinToString(" · ")
            .ifBlank { "（未定位到坐标）" }
        return SizeHighlightCompareUi(
            sourceLabel = "$sourceName · $sizeLabel 码 · 第${_pageIndex.value + 1}页",
            expectedSummary = expectedText,
            locatedSummary = locatedText,
        )
    }

    // OCR tokens are loaded once per pattern; a missing cache is built by the indexer first
    private suspend fun ensureTokensLoaded(patternId: String, pdfPath: String): Map<Int, List<OcrToken>> {
        // Checks three places in turn: the in-memory map, then the disk cache, then the indexer,
        // after which the cache is read again.
        tokensByPage?.let { return it }
        var cached = ocrCache.loadAllPageTokens(patternId)
        if (cached == null) {
            ocrIndexer.ensureCache(patternId, pdfPath) { _ ->
                _sizeHighlightBusy.value = true
            }
            cached = ocrCache.loadAllPageTokens(patternId)
        }
        // If the cache is still missing, an empty map is stored. Later pages then show no
        // highlights and do not retry.
        val map = cached ?: emptyMap()
        tokensByPage = map
        return map
    }

    /**
     * Renders the current page on Dispatchers.Default, passing the value 1080 to renderPage. It
     * does nothing before a session exists.
     */
    private suspend fun renderCurrentPage() {
        val s = session ?: return
        _pageImage.value = withContext(Dispatchers.Default) {
            s.renderPage(_pageIndex.value, 1080)
        }
    }

    private suspend fun persistState() {
        // Copies the flows into the map first, so the snapshot and the current page state include
        // unsaved edits.
        stashCurrentPageState()
        val pid = projectId
        if (!pid.isNullOrBlank()) {
            val rulerPages = rulerPagesSnapshot()
            val current = pageState(_pageIndex.value)
            // The single-ruler fields come from the first horizontal and first vertical ruler,
            // defaulting to 0.5, so the legacy restore path in init can still read them.
            projectRepo.saveReaderState(
                ProjectReaderState(
                    projectId = pid,
                    currentPage = _pageIndex.value,
                    zoom = _zoom.value,
                    rulerEnabled = current.rulerEnabled,
                    rulerHorizontal = true,
                    rulerNorm = current.rulers.firstOrNull { it.isHorizontal }?.positionNorm ?: 0.5f,
                    rulerVNorm = current.rulers.firstOrNull { it.isVertical }?.positionNorm ?: 0.5f,
                    rulerPages = rulerPages,
                    rulers = current.rulers,
                    lastOpenedAt = currentTimeMillis(),
                )
            )
        } else {
            // In standalone mode only the page index and a timestamp are saved. Zoom, rulers and
            // rotation are not persisted.
            patternRepo.saveProgress(
                PatternProgress(patternId, _pageIndex.value, 1, null, currentTimeMillis())
            )
        }
    }

    /**
     * Cancels any highlight work and closes the PDF session. An open still in progress is closed
     * by init's isActive check.
     */
    override fun onCleared() {
        highlightJob?.cancel()
        session?.close()
        session = null
        super.onCleared()
    }
}
