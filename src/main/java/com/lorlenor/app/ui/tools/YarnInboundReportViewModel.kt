/*
 * View model for a yarn-inbound report screen that exposes a single state flow the UI reads. On
 * creation it loads available years and saved history in the background. Generating builds and
 * saves a report for the selected period off the main thread, then shows its pages. Opening a
 * history entry shows stored pages instead. Every action copies the current state.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.ReportKind
import com.lorlenor.shared.domain.model.ReportPeriod
import com.lorlenor.shared.domain.model.SavedReportStore
import com.lorlenor.shared.domain.service.ReportStatsService
import com.lorlenor.shared.platform.ShareSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class YarnInboundReportViewModel(
    private val stats: ReportStatsService,
    private val store: SavedReportStore,
    private val shareSheet: ShareSheet,
) : ViewModel() {

    private val kind = ReportKind.YarnInbound

    private val _state = MutableStateFlow(PeriodReportUiState())
    val state: StateFlow<PeriodReportUiState> = _state.asStateFlow()

    init {
        refreshMeta()
    }

    /**
     * Clears the opened-history marker and message but keeps the current pages until generate or
     * openHistory replaces them.
     */
    fun selectPeriod(period: ReportPeriod) {
        _state.update {
            it.copy(selected = period, openedHistoryId = null, message = null)
        }
    }

    fun generate() {
        // A call made while busy is set returns at once, so both result branches below must clear
        // busy.
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null, showShareEditor = false) }
            runCatching {
                withContext(Dispatchers.Default) {
                    val report = stats.buildYarnInboundReport(_state.value.selected)
                    // Saving before the state update lets the history list reread below include
                    // the new entry.
                    store.save(kind, report.periodLabel, report.shareText, report.pages)
                    report
                }
            }.onSuccess { report ->
                _state.update {
                    // Clearing openedHistoryId marks the shown pages as freshly generated rather
                    // than loaded from history.
                    it.copy(
                        pages = report.pages,
                        shareText = report.shareText,
                        history = store.list(kind),
                        openedHistoryId = null,
                        busy = false,
                        message = "已生成报告",
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(busy = false, message = e.message ?: "生成失败") }
            }
        }
    }

    fun openHistory(id: String) {
        // An unknown id leaves the state unchanged.
        val item = store.find(kind, id) ?: return
        _state.update {
            it.copy(
                pages = store.pagesOf(item),
                shareText = item.shareText,
                openedHistoryId = id,
                busy = false,
                message = "已打开历史报告：${item.periodLabel}",
                showShareEditor = false,
            )
        }
    }

    /**
     * Edits stay in state only; nothing here writes them back to the store.
     */
    fun setShareText(value: String) = _state.update { it.copy(shareText = value) }

    fun toggleShareEditor() = _state.update { it.copy(showShareEditor = !it.showShareEditor) }

    fun share() {
        // Trimming means whitespace-only text counts as empty and shows a message instead of
        // opening the share sheet.
        val text = _state.value.shareText.trim()
        if (text.isEmpty()) {
            _state.update { it.copy(message = "暂无分享文案") }
            return
        }
        shareSheet.shareText(text, "毛线入库小结")
    }

    private fun refreshMeta() {
        viewModelScope.launch {
            val years = withContext(Dispatchers.Default) { stats.availableYarnYears() }
            _state.update { it.copy(years = years, history = store.list(kind)) }
        }
    }
}
