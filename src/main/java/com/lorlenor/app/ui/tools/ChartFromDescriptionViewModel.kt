/*
 * Holds the screen state for building a knitting chart either from chart DSL text, which is parsed
 * locally on every change, or from free text sent to the AI parser, whose result replaces the DSL
 * text, chart and diagnostics. All data lives in one StateFlow of ChartFromDescriptionUiState, and
 * every change goes through update. Export and motif saving both render the current chart to a PNG
 * through ChartImageSaver, and motif saving then records that file in the MotifStore. The three
 * coroutine actions return early while busy is set and clear it when they finish.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.platform.ChartImageSaver
import com.lorlenor.shared.domain.model.MotifKind
import com.lorlenor.shared.domain.model.MotifStore
import com.lorlenor.shared.domain.service.chart.DeepSeekChartParser
import com.lorlenor.shared.domain.service.chart.KnitChartDsl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChartFromDescriptionViewModel(
    private val aiParser: DeepSeekChartParser,
    private val motifStore: MotifStore,
) : ViewModel() {

    private val _state = MutableStateFlow(ChartFromDescriptionUiState())
    val state: StateFlow<ChartFromDescriptionUiState> = _state.asStateFlow()

    /**
     * Parses the default dslText so chart, errors and warnings match the text from the first
     * emission.
     */
    init {
        parseDsl()
    }

    /**
     * Re-parses synchronously after each edit, so the chart and diagnostics follow the text
     * without a separate trigger.
     */
    fun setDslText(text: String) {
        _state.update { it.copy(dslText = text, statusMessage = null) }
        parseDsl()
    }

    /**
     * Free text is only stored here; it is read when generateFromAi runs.
     */
    fun setFreeText(text: String) {
        _state.update { it.copy(freeText = text, statusMessage = null) }
    }

    fun loadSample(kind: SampleKind) {
        val sample = when (kind) {
            SampleKind.Lace -> KnitChartDsl.SAMPLE
            SampleKind.Rib -> KnitChartDsl.SAMPLE_RIB
            SampleKind.Seed -> KnitChartDsl.SAMPLE_SEED
        }
        _state.update { it.copy(dslText = sample, statusMessage = null) }
        parseDsl()
    }

    /**
     * Runs on the caller's thread and reads dslText after the caller's update, so it sees the text
     * just set. A parse with a null chart clears the previous chart.
     */
    fun parseDsl() {
        val result = KnitChartDsl.parse(_state.value.dslText)
        _state.update {
            it.copy(
                chart = result.chart,
                parseErrors = result.errors,
                parseWarnings = result.warnings,
            )
        }
    }

    fun generateFromAi() {
        if (_state.value.busy) return
        // Captured before launching, so edits made while the request runs do not change what is
        // sent.
        val freeText = _state.value.freeText
        viewModelScope.launch {
            _state.update { it.copy(busy = true, statusMessage = null) }
            aiParser.parse(freeText)
                .onSuccess { result ->
                    _state.update {
                        // A blank sourceDsl keeps the user's current DSL text, but chart and
                        // diagnostics are still replaced by the AI result.
                        val sourceDsl = result.sourceDsl.ifBlank { it.dslText }
                        it.copy(
                            dslText = sourceDsl,
                            chart = result.chart,
                            parseErrors = result.errors,
                            parseWarnings = result.warnings,
                            busy = false,
                            statusMessage = when {
                                // Chosen in order: no chart gives the first error or the generic
                                // failure; a chart with warnings gives the warning message;
                                // otherwise success. For example, a chart with two warnings shows
                                // AI_WARN.
                                result.chart == null ->
                                    result.errors.firstOrNull() ?: Msg.AI_FAIL
                                result.warnings.isNotEmpty() ->
                                    Msg.AI_WARN
                                else -> Msg.AI_OK
                            },
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // Only busy and the message change, so the previous chart and DSL text
                        // remain.
                        it.copy(
                            busy = false,
                            statusMessage = error.message ?: Msg.AI_FAIL,
                        )
                    }
                }
        }
    }

    fun exportPng() {
        // Without a parsed chart there is nothing to render, so the call does nothing.
        val chart = _state.value.chart ?: return
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, statusMessage = null) }
            runCatching {
                // Replace characters not allowed in file names and cap the length
                val baseName = chart.title.ifBlank { "knit_chart" }
                    .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                    .take(40)
                // The millisecond suffix keeps repeated exports of the same title apart, e.g.
                // title "a/b" becomes "a_b_<millis>.png".
                ChartImageSaver.exportPng(chart, preferredFileName = "${baseName}_${System.currentTimeMillis()}.png")
            }.onSuccess { result ->
                _state.update {
                    // A result with savedToGallery false still counts as success; the status
                    // reports the partial save.
                    it.copy(
                        busy = false,
                        statusMessage = if (result.savedToGallery) Msg.EXPORT_OK
                        else Msg.EXPORT_PARTIAL,
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        busy = false,
                        statusMessage = error.message ?: Msg.EXPORT_FAIL,
                    )
                }
            }
        }
    }

    fun addToMotifLibrary() {
        val chart = _state.value.chart ?: return
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, statusMessage = null) }
            runCatching {
                val baseName = chart.title.ifBlank { "knit_chart" }
                    .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                    .take(40)
                // Renders a fresh PNG and stores its appFilePath, independent of any earlier
                // exportPng call.
                val result = ChartImageSaver.exportPng(chart, preferredFileName = "${baseName}_${System.currentTimeMillis()}.png")
                // Only the store write is moved to the IO dispatcher; the export runs on the
                // viewModelScope dispatcher.
                withContext(Dispatchers.IO) {
                    motifStore.addFromChartExport(
                        title = chart.title.ifBlank { Msg.DEFAULT_MOTIF_TITLE },
                        kind = MotifKind.KnitChart,
                        chartAppPath = result.appFilePath,
                        textInstructions = chart.notes.ifBlank { _state.value.dslText },
                        sourceText = _state.value.dslText,
                    )
                }
            }.onSuccess {
                _state.update { it.copy(busy = false, statusMessage = Msg.MOTIF_OK) }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        busy = false,
                        statusMessage = error.message ?: Msg.MOTIF_FAIL,
                    )
                }
            }
        }
    }

    enum class SampleKind { Lace, Rib, Seed }

    /**
     * User-facing status texts shown through statusMessage.
     */
    private object Msg {
        const val AI_FAIL = "智能生成失败"
        const val AI_OK = "已根据文字生成图表，可在上方针法描述中微调"
        const val AI_WARN = "已生成，请核对标红行（针数可能未对齐）"
        const val EXPORT_OK = "已保存到相册 Pictures/Lorlenor/Charts"
        const val EXPORT_PARTIAL = "已写入应用目录，相册权限可能被拒绝"
        const val EXPORT_FAIL = "导出失败"
        const val MOTIF_OK = "已加入花样库"
        const val MOTIF_FAIL = "加入花样库失败"
        const val DEFAULT_MOTIF_TITLE = "编织图表"
    }
}
