/*
 * Turns a picked image into a colorwork chart and lets the user edit, export or store it, all
 * through one StateFlow of UI state. Picking an image resets the crop to the full image and opens
 * region selection. Confirming a region starts generation, which decodes the image, applies the
 * crop insets and quantizes the pixels into a chart. The chart can then lose palette colors, be
 * exported as a PNG, or be added to the motif store. The busy flag keeps the long actions from
 * overlapping, and requestId with generateAfterBusy lets a newer image or region make an in-flight
 * generation stale and queue a fresh one for when it ends.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.platform.ColorworkImageSaver
import com.lorlenor.app.platform.ImageArgbDecoder
import com.lorlenor.shared.domain.model.ImageCropInsets
import com.lorlenor.shared.domain.model.MotifKind
import com.lorlenor.shared.domain.model.MotifStore
import com.lorlenor.shared.domain.service.chart.ColorworkQuantizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 从图片生成提花图表：
 *   选图 → 拖四角白点框选生成区域 → 确认 → 解码并量化成提花图表 →
 *   编辑（删色=相近色替换） →
 *   导出 PNG / 加入花样库。
 */
class ColorworkFromImageViewModel(
    private val motifStore: MotifStore,
) : ViewModel() {

    /**
     * Every change goes through update, which copies from the latest value, so coroutine callbacks
     * do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(ColorworkFromImageUiState())
    val state: StateFlow<ColorworkFromImageUiState> = _state.asStateFlow()

    /** Bumped whenever the image or the confirmed region changes; a generation started earlier is then stale. */
    private var requestId = 0

    /** Set when a region is confirmed while a generation is running; it is generated once that one ends. */
    private var generateAfterBusy = false

    /** 选定图片 → 取第一张，重置 crop=全图并进入区域框选 */
    fun setImageUris(uris: List<String>) {
        // Only the first uri is used; an empty list leaves the state untouched.
        val uri = uris.firstOrNull() ?: return
        setImageUri(uri)
    }

    fun setImageUri(uri: String) {
        // Bumping the counter makes a running generation stale, and clearing the flag drops a
        // region that was queued for the previous image.
        requestId++
        generateAfterBusy = false
        _state.update {
            it.copy(
                imageUri = uri,
                crop = ImageCropInsets(),
                editingCrop = true,
                chart = null,
                selectedPaletteIndex = null,
                info = Msg.PICK_REGION,
            )
        }
    }

    /** 进裁剪编辑（保留上一次的 crop）；无图时提示先选图 */
    fun openCropEditor() {
        if (_state.value.imageUri == null) {
            _state.update { it.copy(info = Msg.NEED_IMAGE) }
            return
        }
        // The crop from the last confirmation is kept, so the editor reopens on the previous
        // region.
        _state.update { it.copy(editingCrop = true) }
    }

    fun cancelCropEditor() {
        _state.update { it.copy(editingCrop = false) }
    }

    /** 确认框选区域 → 锁定 crop、清掉旧图表 + 立即生成 */
    fun confirmCrop(crop: ImageCropInsets) {
        _state.update {
            it.copy(
                crop = crop,
                editingCrop = false,
                chart = null,
                selectedPaletteIndex = null,
                info = Msg.REGION_OK,
            )
        }
        // The counter is bumped after the new crop is stored. If a generation is running, it sees
        // the mismatch when it finishes and starts the queued one; otherwise generation starts at
        // once.
        requestId++
        if (_state.value.busy) generateAfterBusy = true else generate()
    }

    /**
     * Fields keep only digits, up to three for columns and rows and two for colors; for example
     * "12a5" becomes "125". The range is enforced later in generate.
     */
    fun setColumns(text: String) = _state.update { it.copy(columnsText = text.filter(Char::isDigit).take(3)) }
    fun setRows(text: String) = _state.update { it.copy(rowsText = text.filter(Char::isDigit).take(3)) }
    fun setColors(text: String) = _state.update { it.copy(colorsText = text.filter(Char::isDigit).take(2)) }

    /** 选中/取消选中一个配色（图例再点一次即取消） */
    fun selectPaletteColor(index: Int) {
        val chart = _state.value.chart ?: return
        if (index !in chart.palette.indices) return
        // Tapping the already selected index clears the selection.
        _state.update { it.copy(selectedPaletteIndex = if (it.selectedPaletteIndex == index) null else index) }
    }

    /** 删掉当前选中色 → 相应格子换成最相近的剩余色，清选中 */
    fun removeSelectedPaletteColor() {
        val chart = _state.value.chart ?: return
        val index = _state.value.selectedPaletteIndex ?: run {
            _state.update { it.copy(info = Msg.NEED_SELECT_COLOR) }
            return
        }
        // A chart with a single palette color cannot lose its last color.
        if (chart.palette.size <= 1) {
            _state.update { it.copy(info = Msg.MIN_COLORS) }
            return
        }
        if (_state.value.busy) return
        // The error of a failed removal becomes the info message. On success colorsText follows
        // the new palette size, so removing one of 6 colors sets it to "5" and the next generate
        // uses 5.
        runCatching { chart.withoutPaletteColor(index) }
            .onSuccess { next ->
                _state.update {
                    it.copy(
                        chart = next,
                        selectedPaletteIndex = null,
                        colorsText = next.palette.size.toString(),
                        info = Msg.COLOR_REMOVED,
                    )
                }
            }
            .onFailure { e -> _state.update { it.copy(info = e.message ?: Msg.GEN_FAIL) } }
    }

    /** 重新生成：用当前输入参（列/行/色数）在四角框选区域整幅重量化，替换当前图表 */
    fun generate() {
        val uri = _state.value.imageUri ?: run {
            _state.update { it.copy(info = Msg.NEED_IMAGE) }
            return
        }
        // A second call while busy simply returns; confirmCrop uses generateAfterBusy instead so
        // that its region is not lost.
        if (_state.value.busy) return
        val crop = _state.value.crop
        // Blank or non-numeric input falls back to 40, and other values are clamped into 4..200,
        // so "300" gives 200 and "2" gives 4. Colors are clamped into 2..16 with a default of 6.
        val columns = _state.value.columnsText.toIntOrNull()?.coerceIn(4, 200) ?: 40
        val rows = _state.value.rowsText.toIntOrNull()?.coerceIn(4, 200) ?: 40
        val colors = _state.value.colorsText.toIntOrNull()?.coerceIn(2, 16) ?: 6
        // The id is captured now and compared after the work finishes, to detect a newer image or
        // region.
        val id = requestId

        viewModelScope.launch {
            // The clamped values are written back, so the fields show the numbers actually used.
            _state.update {
                it.copy(
                    busy = true,
                    selectedPaletteIndex = null,
                    columnsText = columns.toString(),
                    rowsText = rows.toString(),
                    colorsText = colors.toString(),
                    info = null,
                )
            }
            val result = runCatching {
                // Decoding is capped by MAX_EDGE, and the crop insets are applied only when the
                // region is not the whole image.
                val full = ImageArgbDecoder.decode(uri, MAX_EDGE)
                val pixels = if (crop.isFullImage) full else full.cropByInsets(crop.left, crop.top, crop.right, crop.bottom)
                // Exceptions from decoding, cropping or quantizing are captured in result instead
                // of escaping the coroutine.
                ColorworkQuantizer.build(pixels, columns, rows, colors, Msg.DEFAULT_TITLE)
            }

            // A newer image or region makes this result stale: it is dropped, and a region confirmed
            // meanwhile is generated now.
            if (id != requestId) {
                // busy must be cleared before the queued generate, because generate returns early
                // while busy is set.
                _state.update { it.copy(busy = false) }
                if (generateAfterBusy) {
                    generateAfterBusy = false
                    generate()
                }
                return@launch
            }

            // A failure leaves the chart field as it was and shows the exception message, or the
            // generic failure text.
            result.onSuccess { chart ->
                _state.update { it.copy(busy = false, chart = chart, info = Msg.GEN_OK) }
            }.onFailure { e ->
                _state.update { it.copy(busy = false, info = e.message ?: Msg.GEN_FAIL) }
            }
        }
    }

    fun exportPng() {
        val chart = _state.value.chart ?: return
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, info = null) }
            runCatching {
                // The name combines the chart size with the current time; a 40x30 chart gives
                // colorwork_40x30_<millis>.png.
                val fileName = "colorwork_${chart.columns}x${chart.rowCount}_${System.currentTimeMillis()}.png"
                ColorworkImageSaver.exportPng(chart, fileName)
            }.onSuccess { exported ->
                _state.update {
                    it.copy(
                        busy = false,
                        info = if (exported.savedToGallery) Msg.EXPORT_OK else Msg.EXPORT_PARTIAL,
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(busy = false, info = e.message ?: Msg.EXPORT_FAIL) }
            }
        }
    }

    fun addToMotifLibrary() {
        val chart = _state.value.chart ?: return
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, info = null) }
            runCatching {
                val fileName = "colorwork_${chart.columns}x${chart.rowCount}_${System.currentTimeMillis()}.png"
                val exported = ColorworkImageSaver.exportPng(chart, fileName)
                // The store call runs on the IO dispatcher with the app-side path of the PNG just
                // exported. A blank title falls back to the default title.
                withContext(Dispatchers.IO) {
                    motifStore.addFromChartExport(
                        chart.title.ifBlank { Msg.DEFAULT_TITLE },
                        MotifKind.Colorwork,
                        exported.appFilePath,
                        chart.notes,
                        chart.notes,
                    )
                }
            }.onSuccess {
                _state.update { it.copy(busy = false, info = Msg.MOTIF_OK) }
            }.onFailure { e ->
                _state.update { it.copy(busy = false, info = e.message ?: Msg.MOTIF_FAIL) }
            }
        }
    }

    /**
     * Fixed texts for the info field and the default chart title.
     */
    private object Msg {
        const val DEFAULT_TITLE = "提花图表"
        const val NEED_IMAGE = "请先选择一张图片"
        const val GEN_OK = "已生成提花图表。可调数后「重新生成」，或「调整生成区域」；点配色可删色并用相近色替换"
        const val GEN_FAIL = "生成失败"
        const val EXPORT_OK = "已保存到相册 Pictures/Lorlenor/Colorwork"
        const val EXPORT_PARTIAL = "已写入应用目录，相册权限可能被拒绝"
        const val EXPORT_FAIL = "导出失败"
        const val MOTIF_OK = "已加入花样库"
        const val MOTIF_FAIL = "加入花样库失败"
        const val NEED_SELECT_COLOR = "请先点配色图例选中一色"
        const val MIN_COLORS = "至少保留 1 色"
        const val COLOR_REMOVED = "已删除该色，相应格子已换成最相近的剩余色"
        const val PICK_REGION = "请拖动四角白点，框选要生成提花的区域"
        const val REGION_OK = "已确认区域，正在生成…"
    }

    /**
     * MAX_EDGE is the edge limit passed to the decoder on each generation.
     */
    companion object {
        /** 解码图片时传给解码器的边长上限 */
        private const val MAX_EDGE = 1280
    }
}
