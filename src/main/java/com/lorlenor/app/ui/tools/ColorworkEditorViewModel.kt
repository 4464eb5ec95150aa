/*
 * Holds one editor state in a MutableStateFlow and turns each user action into a copy-and-replace
 * update of it. The actions cover picking and cropping an image, quantizing it into a chart,
 * building or resizing a blank canvas, and managing a palette of paint slots from local yarns or
 * the yarn library catalog. They also cover painting cells and exporting the result as a PNG or a
 * motif. The grid is a flat, row-major IntArray of slot indices, with EMPTY_CELL marking unpainted
 * cells, so removing or editing slots must keep those indices consistent. Slow work runs in
 * viewModelScope behind the busy flag, and each outcome is reported through statusMessage.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.platform.ColorworkImageSaver
import com.lorlenor.app.platform.ImageArgbDecoder
import com.lorlenor.shared.domain.model.ColorworkChart
import com.lorlenor.shared.domain.model.ImageCropInsets
import com.lorlenor.shared.domain.model.MotifColorworkData
import com.lorlenor.shared.domain.model.MotifColorworkSlot
import com.lorlenor.shared.domain.model.MotifStore
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnLibColor
import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.chart.ColorworkQuantizer
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Single editor state machine: slot list + cell assignment ([cellSlots]) + optional 平针预览.
 */
class ColorworkEditorViewModel(
    private val yarnRepo: YarnRepository,
    private val catalog: YarnLibCatalog,
    private val motifStore: MotifStore,
) : ViewModel() {

    /**
     * The single source of truth for the screen. Writes go through update with copy, and cellSlots
     * arrays are replaced rather than changed in place; paintCells copies the array before writing
     * to it.
     */
    private val _state = MutableStateFlow(ColorworkEditorUiState())
    val state: StateFlow<ColorworkEditorUiState> = _state.asStateFlow()

    /**
     * Yarns from the repository, starting as an empty list. Upstream collection stays active while
     * there are subscribers and for 5 seconds after the last one leaves. The map step passes the
     * list through unchanged.
     */
    val localYarns: StateFlow<List<Yarn>> = yarnRepo.observeAll()
        .map { yarns -> yarns }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Input keeps digits only and at most 3 of them, so "12a5" becomes "125". Numeric range
     * clamping happens later, in generateFromImage, createOrResizeCanvas or addOrSelectSlot. The
     * colors field keeps at most 2 digits.
     */
    fun setColumns(text: String) = _state.update { it.copy(columnsText = text.filter { c -> c.isDigit() }.take(3)) }
    fun setRows(text: String) = _state.update { it.copy(rowsText = text.filter { c -> c.isDigit() }.take(3)) }
    fun setColors(text: String) = _state.update { it.copy(colorsText = text.filter { c -> c.isDigit() }.take(2)) }

    /**
     * Only the first URI is used. An empty list leaves state untouched.
     */
    fun setImageUris(uris: List<String>) {
        val uri = uris.firstOrNull() ?: return
        setImageUri(uri)
    }

    /**
     * A new image resets the crop to a default ImageCropInsets and opens the crop editor at once.
     * Nothing is generated until confirmCrop runs.
     */
    fun setImageUri(uri: String) {
        _state.update {
            it.copy(
                imageUri = uri,
                crop = ImageCropInsets(),
                cropping = true,
                statusMessage = Msg.PICK_REGION,
            )
        }
    }

    /**
     * Reopens the editor for the current image and keeps the crop chosen earlier.
     */
    fun openCropEditor() {
        if (_state.value.imageUri == null) {
            _state.update { it.copy(statusMessage = Msg.NEED_IMAGE) }
            return
        }
        _state.update { it.copy(cropping = true) }
    }

    fun cancelCropEditor() = _state.update { it.copy(cropping = false) }

    /**
     * The insets are stored before generation starts, because generateFromImage reads the crop
     * back from state.
     */
    fun confirmCrop(crop: ImageCropInsets) {
        _state.update {
            it.copy(
                crop = crop,
                cropping = false,
                statusMessage = Msg.REGION_OK,
            )
        }
        generateFromImage()
    }

    /**
     * Reads the inputs synchronously, then decodes, optionally crops and quantizes in a coroutine.
     * The resulting chart replaces the whole palette and grid through applyGeneratedChart.
     */
    fun generateFromImage() {
        val uri = _state.value.imageUri ?: run {
            _state.update { it.copy(statusMessage = Msg.NEED_IMAGE) }
            return
        }
        // Returns without work while a previous job has busy set.
        if (_state.value.busy) return
        val crop = _state.value.crop
        // The image path clamps to 4..200, which is wider than the canvas range of 4..120. For
        // example, "300" gives 200, "2" gives 4, and blank gives the default 40.
        val columns = _state.value.columnsText.toIntOrNull()?.coerceIn(4, 200) ?: 40
        val rows = _state.value.rowsText.toIntOrNull()?.coerceIn(4, 200) ?: 40
        val colorCount = _state.value.colorsText.toIntOrNull()?.coerceIn(2, 16) ?: 6
        viewModelScope.launch {
            // The clamped values are written back to the text fields, so the UI shows the sizes
            // actually used.
            _state.update {
                it.copy(
                    columnsText = columns.toString(),
                    rowsText = rows.toString(),
                    colorsText = colorCount.toString(),
                    busy = true,
                    statusMessage = null,
                )
            }
            // Any exception from decoding, cropping or quantizing ends up in onFailure. Its
            // message, or GEN_FAIL, becomes the status, and busy is cleared on both paths.
            runCatching {
                // The decode is requested with maxEdge = 1280.
                val bitmap = ImageArgbDecoder.decode(uri, maxEdge = 1280)
                // When the crop reports the full image, the decoded bitmap is quantized directly.
                // Otherwise it is cut by the four insets first.
                val chart = if (crop.isFullImage) {
                    ColorworkQuantizer.build(
                        image = bitmap,
                        columns = columns,
                        rows = rows,
                        colorCount = colorCount,
                        title = Msg.DEFAULT_TITLE,
                    )
                } else {
                    val cropped = bitmap.cropByInsets(
                        left = crop.left,
                        top = crop.top,
                        right = crop.right,
                        bottom = crop.bottom,
                    )
                    ColorworkQuantizer.build(
                        image = cropped,
                        columns = columns,
                        rows = rows,
                        colorCount = colorCount,
                        title = Msg.DEFAULT_TITLE,
                    )
                }
                chart
            }.onSuccess { chart ->
                applyGeneratedChart(chart, message = Msg.GEN_OK)
            }.onFailure { error ->
                _state.update { it.copy(busy = false, statusMessage = error.message ?: Msg.GEN_FAIL) }
            }
        }
    }

    /**
     * Each palette entry becomes a Custom slot with id "gen:<index>", marker index + 1, and its
     * hex code as the title line. The previous palette and grid are discarded.
     */
    private fun applyGeneratedChart(chart: ColorworkChart, message: String) {
        val slots = chart.palette.mapIndexed { index, argb ->
            val color = argb or 0xFF000000.toInt()
            // Drops alpha and pads to six hex digits, so 0xFF0000FF gives "0000FF".
            val hex = (color and 0xFFFFFF).toString(16).padStart(6, '0').uppercase()
            ColorworkPaintSlot(
                id = "gen:$index",
                markerNo = index + 1,
                label = "${Msg.GEN_COLOR} ${index + 1}",
                subtitle = Msg.GEN_SUBTITLE,
                titleLine = "#$hex",
                argb = color,
                source = ColorworkPaintSource.Custom,
            )
        }
        // Sizes and the color count are synced to the chart's own values. indices is copied so the
        // state does not share the chart's array. The active slot resets to 0 and the view
        // switches to Chart.
        _state.update {
            it.copy(
                columnsText = chart.columns.toString(),
                rowsText = chart.rowCount.toString(),
                colorsText = slots.size.toString(),
                columns = chart.columns,
                rowCount = chart.rowCount,
                slots = slots,
                activeSlotIndex = 0,
                cellSlots = chart.indices.copyOf(),
                viewMode = ColorworkEditorViewMode.Chart,
                busy = false,
                statusMessage = message,
                hasCanvas = true,
            )
        }
    }

    /**
     * Sizes clamp to 4..120 with a default of 24. The existing palette is kept, and the
     * overlapping top-left block of old cells is carried into the new grid.
     */
    fun createOrResizeCanvas() {
        val cols = _state.value.columnsText.toIntOrNull()?.coerceIn(4, 120) ?: 24
        val rows = _state.value.rowsText.toIntOrNull()?.coerceIn(4, 120) ?: 24
        val old = _state.value
        val slots = old.slots
        val nextCells = IntArray(cols * rows) { EMPTY_CELL }
        // Carries cells over only when a canvas already exists. A first call yields an all-empty
        // grid.
        if (old.hasCanvas && old.cellSlots.isNotEmpty()) {
            // Only the overlap is copied. For example, a 30×20 grid resized to 24×24 copies 24
            // columns of 20 rows, and the last 4 rows start empty.
            val copyCols = minOf(cols, old.columns)
            val copyRows = minOf(rows, old.rowCount)
            for (row in 0 until copyRows) {
                for (col in 0 until copyCols) {
                    // The old grid is read with the old row stride, old.columns, and written with
                    // the new stride, cols. This keeps each cell at the same column and row.
                    val oldIdx = old.cellSlots[row * old.columns + col]
                    nextCells[row * cols + col] = when {
                        oldIdx == EMPTY_CELL -> EMPTY_CELL
                        // With no slots, every carried cell becomes empty. Otherwise stored
                        // indices are clamped into the current palette range.
                        slots.isEmpty() -> EMPTY_CELL
                        else -> oldIdx.coerceIn(0, slots.lastIndex)
                    }
                }
            }
        }
        _state.update {
            it.copy(
                columnsText = cols.toString(),
                rowsText = rows.toString(),
                columns = cols,
                rowCount = rows,
                slots = slots,
                activeSlotIndex = if (slots.isEmpty()) 0 else it.activeSlotIndex.coerceIn(0, slots.lastIndex),
                cellSlots = nextCells,
                statusMessage = if (slots.isEmpty()) Msg.CANVAS_NEED_COLOR else Msg.CANVAS_OK,
                hasCanvas = true,
            )
        }
    }

    fun setViewMode(mode: ColorworkEditorViewMode) {
        _state.update { it.copy(viewMode = mode) }
    }

    /**
     * Out-of-range indices are ignored.
     */
    fun selectSlot(index: Int) {
        if (index !in _state.value.slots.indices) return
        _state.update { it.copy(activeSlotIndex = index) }
    }

    fun paintCell(col: Int, rowFromTop: Int) = paintCells(listOf(col to rowFromTop))

    /**
     * Each pair is (column, row counted from the top). Nothing happens without a canvas, without
     * slots, or for an empty list.
     */
    fun paintCells(cells: List<Pair<Int, Int>>) {
        val st = _state.value
        if (!st.hasCanvas || cells.isEmpty() || st.slots.isEmpty()) return
        // Clamped so a stale active index still names an existing slot.
        val active = st.activeSlotIndex.coerceIn(0, st.slots.lastIndex)
        // Writes go to a copy, so the array held by the current state is not altered.
        val next = st.cellSlots.copyOf()
        var changed = false
        for ((col, row) in cells) {
            // Cells outside the grid, such as parts of a drag that leave it, are skipped.
            if (col !in 0 until st.columns || row !in 0 until st.rowCount) continue
            val idx = row * st.columns + col
            if (next[idx] != active) {
                next[idx] = active
                changed = true
            }
        }
        // State is only published when at least one cell actually changed color. Repainting a cell
        // in the same color emits nothing.
        if (changed) {
            _state.update { it.copy(cellSlots = next) }
        }
    }

    /**
     * Replaces every cell with the active slot index. It needs a canvas and at least one slot.
     */
    fun fillAllWithActive() {
        val st = _state.value
        if (!st.hasCanvas || st.slots.isEmpty()) return
        val active = st.activeSlotIndex.coerceIn(0, st.slots.lastIndex)
        val count = st.columns * st.rowCount
        _state.update { it.copy(cellSlots = IntArray(count) { active }) }
    }

    /**
     * Opens the picker in add mode: editingSlotIndex is null, and the previous search and
     * expansion are cleared.
     */
    fun openYarnPicker(localTab: Boolean = true) {
        _state.update {
            it.copy(
                yarnPickerOpen = true,
                editingSlotIndex = null,
                pickerLocalTab = localTab,
                pickerQuery = "",
                pickerHits = emptyList(),
                expandedProductKey = null,
            )
        }
    }

    /**
     * Opens the picker in edit mode for one slot. A slot sourced from a local yarn forces the
     * local tab even when localTab is false.
     */
    fun openEditSlot(index: Int, localTab: Boolean = false) {
        val slots = _state.value.slots
        if (index !in slots.indices) return
        val preferLocal = slots[index].source == ColorworkPaintSource.LocalYarn
        _state.update {
            it.copy(
                activeSlotIndex = index,
                yarnPickerOpen = true,
                editingSlotIndex = index,
                pickerLocalTab = localTab || preferLocal,
                pickerQuery = "",
                pickerHits = emptyList(),
                expandedProductKey = null,
            )
        }
    }

    fun closeYarnPicker() {
        _state.update { it.copy(yarnPickerOpen = false, editingSlotIndex = null) }
    }

    /**
     * Selects the slot, then delegates to removeActiveSlot. The same remapping applies, and the
     * active index ends at 0.
     */
    fun removeSlot(index: Int) {
        if (index !in _state.value.slots.indices) return
        _state.update { it.copy(activeSlotIndex = index) }
        removeActiveSlot()
    }

    fun setPickerTabLocal(local: Boolean) = _state.update { it.copy(pickerLocalTab = local) }

    /**
     * The trimmed query is used for matching, while the untrimmed text is kept for the field. A
     * blank query clears hits. The sequence stops filtering once 40 products match.
     */
    fun setYarnLibQuery(query: String) {
        val q = query.trim()
        val hits = if (q.isEmpty()) {
            emptyList()
        } else {
            catalog.listAllProducts().asSequence().filter { yarnLibProductMatches(it, q) }.take(40).toList()
        }
        _state.update {
            it.copy(
                pickerQuery = query,
                pickerHits = hits,
                expandedProductKey = null,
            )
        }
    }

    /**
     * Tapping the expanded product again collapses it. Tapping another product switches the
     * expansion to it.
     */
    fun toggleExpandProduct(product: YarnLibProduct) {
        val key = product.key()
        _state.update {
            it.copy(expandedProductKey = if (it.expandedProductKey == key) null else key)
        }
    }

    /**
     * The subtitle joins brand and product with " | ", skipping blanks. The title falls back from
     * colorName to colorHex to the product name. An explicit hex color wins over a color sampled
     * from the card, but the card is sampled in either case.
     */
    fun addLocalYarnColor(yarn: Yarn) {
        val brand = yarn.brand?.takeIf { it.isNotBlank() } ?: ""
        val product = yarn.name.ifBlank { Msg.LOCAL_YARN }
        val subtitle = listOf(brand, product).filter { it.isNotBlank() }.joinToString(" | ")
        val title = yarn.colorName.takeIf { it.isNotBlank() }
            ?: yarn.colorHex?.takeIf { it.isNotBlank() }
            ?: product
        val cardPath = yarn.colorCardPath()
        // Launched because card sampling suspends on the IO dispatcher.
        viewModelScope.launch {
            // A stable id lets addOrSelectSlot notice that this yarn is already on the palette.
            val id = "local:${yarn.id}"
            val explicitArgb = hexToArgbOrNull(yarn.colorHex)
            val sampled = sampleArgbFromColorCard(cardPath)
            addOrSelectSlot(
                id = id,
                label = product,
                subtitle = subtitle,
                titleLine = title,
                preferredArgb = explicitArgb ?: sampled,
                source = ColorworkPaintSource.LocalYarn,
                localYarnId = yarn.id,
                imagePath = cardPath,
            )
        }
    }

    /**
     * nameZh is used when it is not blank, otherwise name. The subtitle trims, drops empty parts
     * and removes duplicates, so a brand equal to the product name shows once. The card is sampled
     * only when the hex color does not parse.
     */
    fun addYarnLibColor(product: YarnLibProduct, color: YarnLibColor) {
        val productName = product.nameZh?.takeIf { it.isNotBlank() } ?: product.name
        val subtitle = listOf(product.brand, productName).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            .joinToString(" | ")
        val title = color.displayLabel()
        viewModelScope.launch {
            // Vendor, product and color code together identify one library color for duplicate
            // detection.
            val id = "lib:${product.vendorId}/${product.id}/${color.code}"
            addOrSelectSlot(
                id = id,
                label = productName,
                subtitle = subtitle,
                titleLine = title,
                preferredArgb = hexToArgbOrNull(color.hex) ?: sampleArgbFromColorCard(color.imagePath),
                source = ColorworkPaintSource.YarnLib,
                vendorId = product.vendorId,
                productId = product.id,
                colorCode = color.code,
                imagePath = color.imagePath,
            )
        }
    }

    /**
     * A null or blank path returns null without switching dispatchers. Otherwise
     * decodeColorCardArgb runs on Dispatchers.IO.
     */
    private suspend fun sampleArgbFromColorCard(path: String?): Int? {
        if (path.isNullOrBlank()) return null
        return withContext(Dispatchers.IO) {
            decodeColorCardArgb(path)
        }
    }

    /**
     * Cells painted with the removed slot move to the remaining slot whose color is nearest by
     * squared RGB distance. Other cells keep their slot, with indices shifted to the compacted
     * list.
     */
    fun removeActiveSlot() {
        val st = _state.value
        if (st.slots.isEmpty()) return
        val remove = st.activeSlotIndex.coerceIn(0, st.slots.lastIndex)
        // Removing the last slot keeps the grid size but empties every cell.
        if (st.slots.size == 1) {
            _state.update {
                it.copy(
                    slots = emptyList(),
                    activeSlotIndex = 0,
                    cellSlots = IntArray(it.cellSlots.size) { EMPTY_CELL },
                    statusMessage = Msg.COLOR_REMOVED,
                )
            }
            return
        }
        val remaining = st.slots.indices.filter { it != remove }
        // Identity for every index except the removed one, which points at its closest remaining
        // slot. For example, with slots [red, dark red, blue], removing 0 gives [1, 1, 2].
        val nearestMap = IntArray(st.slots.size) { i ->
            if (i == remove) {
                remaining.minBy { dist2(st.slots[i].argb, st.slots[it].argb) }
            } else {
                i
            }
        }
        // Remap after removal indices.
        val compactMap = IntArray(st.slots.size) { EMPTY_CELL }
        val newSlots = ArrayList<ColorworkPaintSlot>()
        for (old in remaining) {
            compactMap[old] = newSlots.size
            newSlots += st.slots[old]
        }
        // Markers are reassigned 1..n in list order, so no gap is left where the slot was removed.
        val renumbered = renumber(newSlots)
        val newCells = IntArray(st.cellSlots.size) { i ->
            val old = st.cellSlots[i]
            if (old == EMPTY_CELL) EMPTY_CELL
            else compactMap[nearestMap[old.coerceIn(0, st.slots.lastIndex)]]
        }
        // The active slot resets to the first one.
        _state.update {
            it.copy(
                slots = renumbered,
                activeSlotIndex = 0,
                cellSlots = newCells,
                statusMessage = Msg.COLOR_REMOVED,
            )
        }
    }

    /**
     * The palette is the slot colors plus one trailing background color that empty cells point to.
     * For example, with 3 slots, empty cells get index 3 in a 4-entry palette. Returns null
     * without a canvas or slots.
     */
    fun toChart(): ColorworkChart? {
        val st = _state.value
        if (!st.hasCanvas || st.slots.isEmpty()) return null
        val emptyColor = EMPTY_CELL_ARGB
        val palette = st.slots.map { it.argb } + emptyColor
        val emptyIdx = palette.lastIndex
        val indices = IntArray(st.cellSlots.size) { i ->
            val v = st.cellSlots[i]
            if (v == EMPTY_CELL) emptyIdx else v.coerceIn(0, st.slots.lastIndex)
        }
        return ColorworkChart(
            title = Msg.DEFAULT_TITLE,
            columns = st.columns,
            rowCount = st.rowCount,
            palette = palette,
            indices = indices,
            notes = "${st.columns}针 × ${st.rowCount}行 · ${st.slots.size}色",
        )
    }

    /**
     * The chart is built first, so there is no busy flag and no status change when there is
     * nothing to export. A result with savedToGallery false reports EXPORT_PARTIAL rather than
     * failure.
     */
    fun exportPng() {
        val chart = toChart() ?: return
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, statusMessage = null) }
            runCatching {
                // The name includes the grid size and the current epoch milliseconds.
                val fileName = "colorwork_edit_${chart.columns}x${chart.rowCount}_${System.currentTimeMillis()}.png"
                ColorworkImageSaver.exportPng(chart = chart, preferredFileName = fileName)
            }.onSuccess { result ->
                _state.update {
                    it.copy(
                        busy = false,
                        statusMessage = if (result.savedToGallery) Msg.EXPORT_OK else Msg.EXPORT_PARTIAL,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(busy = false, statusMessage = error.message ?: Msg.EXPORT_FAIL) }
            }
        }
    }

    /**
     * Opens only when an exportable chart exists and no job is running. The draft keeps the last
     * title, or DEFAULT_TITLE when blank.
     */
    fun openMotifNameDialog() {
        if (toChart() == null) return
        if (_state.value.busy) return
        _state.update {
            it.copy(
                motifDialogOpen = true,
                motifTitleDraft = it.motifTitleDraft.ifBlank { Msg.DEFAULT_TITLE },
            )
        }
    }

    fun setMotifTitleDraft(value: String) {
        _state.update { it.copy(motifTitleDraft = value) }
    }

    fun cancelMotifNameDialog() {
        _state.update { it.copy(motifDialogOpen = false) }
    }

    /**
     * The chart is exported under the chosen title, and the app file path returned by that export
     * is stored together with the cell data. The title, chart and data are captured before launch,
     * so edits made meanwhile are not included.
     */
    fun confirmAddToMotifLibrary() {
        val chart = toChart() ?: return
        if (_state.value.busy) return
        // A blank or whitespace-only draft falls back to DEFAULT_TITLE.
        val title = _state.value.motifTitleDraft.trim().ifBlank { Msg.DEFAULT_TITLE }
        val colorwork = buildMotifColorworkData() ?: return
        viewModelScope.launch {
            _state.update { it.copy(motifDialogOpen = false, busy = true, statusMessage = null) }
            runCatching {
                val fileName = "colorwork_edit_${chart.columns}x${chart.rowCount}_${System.currentTimeMillis()}.png"
                val exportResult = ColorworkImageSaver.exportPng(
                    chart = chart.copy(title = title),
                    preferredFileName = fileName,
                )
                // The store call runs on the IO dispatcher. An exception from it lands in
                // onFailure, like an export failure.
                withContext(Dispatchers.IO) {
                    motifStore.addFromColorwork(
                        title = title,
                        chartAppPath = exportResult.appFilePath,
                        data = colorwork,
                        textInstructions = chart.notes,
                    )
                }
            }.onSuccess {
                // The draft keeps the trimmed title, so reopening the dialog suggests it again.
                _state.update {
                    it.copy(
                        busy = false,
                        motifTitleDraft = title,
                        statusMessage = Msg.MOTIF_OK,
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(busy = false, statusMessage = error.message ?: Msg.MOTIF_FAIL)
                }
            }
        }
    }

    /**
     * Unlike toChart, this keeps the raw cellSlots, including EMPTY_CELL entries. Slots are
     * converted in list order, so the indices stay valid.
     */
    private fun buildMotifColorworkData(): MotifColorworkData? {
        val st = _state.value
        if (!st.hasCanvas || st.slots.isEmpty()) return null
        return MotifColorworkData(
            columns = st.columns,
            rowCount = st.rowCount,
            cellSlots = st.cellSlots.toList(),
            slots = st.slots.map {
                MotifColorworkSlot(
                    it.markerNo,
                    it.argb,
                    it.label,
                    it.subtitle,
                    it.titleLine,
                    it.imagePath,
                )
            },
        )
    }

    /** Add/select palette slot; in edit mode replaces the slot being edited. */
    private fun addOrSelectSlot(
        id: String,
        label: String,
        subtitle: String,
        titleLine: String,
        preferredArgb: Int?,
        source: ColorworkPaintSource,
        localYarnId: String? = null,
        vendorId: String? = null,
        productId: String? = null,
        colorCode: String? = null,
        imagePath: String? = null,
    ) {
        // In edit mode the slot at editIndex is replaced in place. The cells that point to it then
        // show the new color without remapping.
        val st = _state.value
        val editIndex = st.editingSlotIndex
        if (editIndex != null && editIndex in st.slots.indices) {
            val oldSlot = st.slots[editIndex]
            // The new color only has to stand apart from the other slots, not from the color it
            // replaces.
            val argb = assignMarkerArgb(
                preferred = preferredArgb,
                used = st.slots.filterIndexed { i, _ -> i != editIndex }.map { it.argb },
            )
            // The marker number of the replaced slot is kept.
            val replaced = ColorworkPaintSlot(
                id = id,
                markerNo = oldSlot.markerNo,
                label = label,
                subtitle = subtitle,
                titleLine = titleLine,
                argb = argb,
                source = source,
                localYarnId = localYarnId,
                vendorId = vendorId,
                productId = productId,
                colorCode = colorCode,
                imagePath = imagePath,
            )
            // The view switches to Stockinette when the new slot has a card image, otherwise to
            // Chart.
            val nextSlots = st.slots.toMutableList().apply { this[editIndex] = replaced }
            _state.update {
                it.copy(
                    slots = nextSlots,
                    activeSlotIndex = editIndex,
                    viewMode = if (!imagePath.isNullOrBlank()) {
                        ColorworkEditorViewMode.Stockinette
                    } else {
                        ColorworkEditorViewMode.Chart
                    },
                    yarnPickerOpen = false,
                    editingSlotIndex = null,
                    statusMessage = Msg.COLOR_REPLACED,
                )
            }
            return
        }

        // A color whose id is already on the palette is selected instead of being added twice.
        val existingIndex = st.slots.indexOfFirst { it.id == id }
        if (existingIndex >= 0) {
            _state.update {
                it.copy(
                    activeSlotIndex = existingIndex,
                    viewMode = ColorworkEditorViewMode.Chart,
                    yarnPickerOpen = false,
                    editingSlotIndex = null,
                    statusMessage = Msg.COLOR_SELECTED,
                )
            }
            return
        }
        // New markers continue the numbering, which renumber keeps equal to list position + 1.
        val markerNo = st.slots.size + 1
        val argb = assignMarkerArgb(
            preferred = preferredArgb,
            used = st.slots.map { it.argb },
        )
        val slot = ColorworkPaintSlot(
            id = id,
            markerNo = markerNo,
            label = label,
            subtitle = subtitle,
            titleLine = titleLine,
            argb = argb,
            source = source,
            localYarnId = localYarnId,
            vendorId = vendorId,
            productId = productId,
            colorCode = colorCode,
            imagePath = imagePath,
        )
        // The first color added without a canvas also creates an empty canvas from the size
        // fields, clamped to 4..120 with a default of 24. The palette becomes just this slot.
        if (!st.hasCanvas) {
            val cols = st.columnsText.toIntOrNull()?.coerceIn(4, 120) ?: 24
            val rows = st.rowsText.toIntOrNull()?.coerceIn(4, 120) ?: 24
            _state.update {
                it.copy(
                    columnsText = cols.toString(),
                    rowsText = rows.toString(),
                    columns = cols,
                    rowCount = rows,
                    slots = listOf(slot),
                    activeSlotIndex = 0,
                    cellSlots = IntArray(cols * rows) { EMPTY_CELL },
                    viewMode = ColorworkEditorViewMode.Chart,
                    yarnPickerOpen = false,
                    editingSlotIndex = null,
                    statusMessage = Msg.COLOR_ADDED,
                    hasCanvas = true,
                )
            }
            return
        }
        // Otherwise the slot is appended and becomes the active one.
        val nextSlots = st.slots + slot
        _state.update {
            it.copy(
                slots = nextSlots,
                activeSlotIndex = nextSlots.lastIndex,
                viewMode = ColorworkEditorViewMode.Chart,
                yarnPickerOpen = false,
                editingSlotIndex = null,
                statusMessage = Msg.COLOR_ADDED,
            )
        }
    }

    /**
     * Marker numbers follow list order starting at 1.
     */
    private fun renumber(slots: List<ColorworkPaintSlot>): List<ColorworkPaintSlot> =
        slots.mapIndexed { index, slot -> slot.copy(markerNo = index + 1) }

    /**
     * Squared RGB distance, ignoring alpha. For example, pure red against pure blue gives 255² + 0
     * + 255² = 130050.
     */
    private fun dist2(a: Int, b: Int): Long {
        val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
        val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
        val db = (a and 0xFF) - (b and 0xFF)
        return dr * dr.toLong() + dg * dg.toLong() + db * db.toLong()
    }

    /**
     * User-facing status and label strings shown by the editor.
     */
    private object Msg {
        const val DEFAULT_TITLE = "提花工具"
        const val NEED_IMAGE = "请先选择一张图片"
        const val PICK_REGION = "请拖动四角白点，框选要生成提花的区域"
        const val REGION_OK = "已确认区域，正在生成…"
        const val GEN_SUBTITLE = "图片生成"
        const val GEN_COLOR = "色"
        const val GEN_OK = "已生成图表。点调色板「修改」绑定毛线色卡，再切「平针预览」查看材质效果"
        const val GEN_FAIL = "生成失败"
        const val LOCAL_YARN = "本地毛线"
        const val CANVAS_NEED_COLOR = "画布已就绪，请先从本地毛线或基础库添加色号"
        const val CANVAS_OK = "画布已就绪，选中色号后点格或拖拖填色"
        const val COLOR_ADDED = "已添加到调色板，可在图表上填色"
        const val COLOR_SELECTED = "已选中该色"
        const val COLOR_REPLACED = "已更换该色号，平针预览将使用其材质"
        const val COLOR_REMOVED = "已删除该色"
        const val EXPORT_OK = "已保存到相册 Pictures/Lorlenor/Colorwork"
        const val EXPORT_PARTIAL = "已写入应用目录，相册权限可能被拒绝"
        const val EXPORT_FAIL = "导出失败"
        const val MOTIF_OK = "已加入花样库"
        const val MOTIF_FAIL = "加入花样库失败"
    }

    companion object {
        /**
         * Sentinel stored in cellSlots for an unpainted cell. It is never a valid slot index.
         */
        const val EMPTY_CELL = -1
        /** Light gray “empty / background” cell in grid — not neutral-white #FFFFFF. */
        const val EMPTY_CELL_ARGB = -0x050506

        /**
         * Sixteen opaque colors, tried in order when the preferred color is missing or too close
         * to one already used.
         */
        private val MARKER_FALLBACK = intArrayOf(
            0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFFB8C00.toInt(),
            0xFF8E24AA.toInt(), 0xFF00897B.toInt(), 0xFF6D4C41.toInt(), 0xFFFDD835.toInt(),
            0xFF546E7A.toInt(), 0xFFD81B60.toInt(), 0xFF3949AB.toInt(), 0xFF7CB342.toInt(),
            0xFFF4511E.toInt(), 0xFF00ACC1.toInt(), 0xFF5E35B1.toInt(), 0xFFC0CA33.toInt(),
        )

        /**
         * A preferred color is accepted with alpha forced when it is not too close to any used
         * color. Otherwise the first fallback clear of every used color is returned. When all are
         * taken, a color is derived from a fallback base chosen by used.size.
         */
        fun assignMarkerArgb(preferred: Int?, used: List<Int>): Int {
            if (preferred != null && used.none { tooClose(it, preferred) }) {
                return 0xFF000000.toInt() or preferred
            }
            MARKER_FALLBACK.firstOrNull { fb -> used.none { tooClose(it, fb) } }?.let { return it }
            // The base cycles through the table, and the shift grows by 37 for each full pass.
            // With 16 used colors, the base is entry 0 and the shift is 37 × (1 + 1) = 74.
            val base = MARKER_FALLBACK[used.size % MARKER_FALLBACK.size]
            val shift = 37 * (used.size / MARKER_FALLBACK.size + 1)
            val r = ((base shr 16) and 0xFF) + shift
            val g = ((base shr 8) and 0xFF) + shift * 2
            val b = (base and 0xFF) + shift * 3
            // Each channel wraps modulo 256. In the example, red gets +74, green +148 and blue
            // +222, each wrapping past 255.
            val nr = r % 256
            val ng = g % 256
            val nb = b % 256
            return 0xFF000000.toInt() or (nr shl 16) or (ng shl 8) or nb
        }

        /**
         * True when the squared RGB distance is under 2500, meaning the Euclidean distance is
         * under 50, ignoring alpha. Channel differences of 30, 30 and 20 give 900 + 900 + 400 =
         * 2200, which counts as too close.
         */
        private fun tooClose(a: Int, b: Int): Boolean {
            val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
            val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
            val db = (a and 0xFF) - (b and 0xFF)
            return dr * dr + dg * dg + db * db < 50 * 50
        }
    }
}
