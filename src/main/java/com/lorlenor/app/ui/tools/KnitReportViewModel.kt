/*
 * Drives the knit report screen through one state flow that every action updates by copying. At
 * creation it loads the available years and the saved history. Generating builds a report for the
 * selected period off the main thread, saves it and shows its pages. Opening a history item shows
 * its saved pages instead. Sharing sends the current share text.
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

class KnitReportViewModel(
    private val stats: ReportStatsService,
    private val store: SavedReportStore,
    private val shareSheet: ShareSheet,
) : ViewModel() {
    /**
     * Every store call uses this kind, so history lists only knit reports.
     */
    private val kind = ReportKind.Knit

    private val _state = MutableStateFlow(PeriodReportUiState())
    val state: StateFlow<PeriodReportUiState> = _state.asStateFlow()

    init {
        // Runs once at creation; after that, only generate re-reads the history.
        refreshMeta()
    }

    fun selectPeriod(period: ReportPeriod) {
        // Clears openedHistoryId so the pages on screen no longer count as that history item.
        _state.update { it.copy(selected = period, openedHistoryId = null, message = null) }
    }

    fun generate() {
        // Ignores repeat calls while a report is being built; busy is cleared on both success and
        // failure.
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null, showShareEditor = false) }
            // Errors from building or saving go to onFailure, which shows the error's message or a
            // fallback text.
            runCatching {
                withContext(Dispatchers.Default) {
                    // The selected period is read when the background work runs, not when generate
                    // was called.
                    val result = stats.buildKnitReport(_state.value.selected)
                    // Saving comes before the state update, so the history list read on success
                    // already includes this report.
                    store.save(kind, result.periodLabel, result.shareText, result.pages)
                    result
                }
            }.onSuccess { result ->
                _state.update {
                    // History is re-read so the new report appears, and openedHistoryId is cleared
                    // because the new pages are not an opened history item.
                    it.copy(
                        busy = false,
                        pages = result.pages,
                        shareText = result.shareText,
                        history = store.list(kind),
                        openedHistoryId = null,
                        message = "已生成报告",
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(busy = false, message = error.message ?: "生成失败") }
            }
        }
    }

    fun openHistory(id: String) {
        // An unknown id leaves the state unchanged and shows no message.
        val item = store.find(kind, id) ?: return
        _state.update {
            // Replaces the visible pages and share text with the saved item's and closes the share
            // editor.
            it.copy(
                pages = store.pagesOf(item),
                shareText = item.shareText,
                openedHistoryId = id,
                message = "已打开历史报告：${item.periodLabel}",
                showShareEditor = false,
            )
        }
    }

    fun setShareText(value: String) {
        // Changes only the state; the saved report is not touched.
        _state.update { it.copy(shareText = value) }
    }

    fun toggleShareEditor() {
        _state.update { it.copy(showShareEditor = !it.showShareEditor) }
    }

    fun share() {
        // Whitespace-only text counts as empty: "  " trims to "", so a message is shown and the
        // share sheet is not opened.
        val text = _state.value.shareText.trim()
        if (text.isEmpty()) {
            _state.update { it.copy(message = "暂无分享文案") }
            return
        }
        shareSheet.shareText(text, "编织小结")
    }

    private fun refreshMeta() {
        viewModelScope.launch {
            // Years are computed on the default dispatcher; history is listed after switching
            // back.
            val years = withContext(Dispatchers.Default) { stats.availableKnitYears() }
            _state.update { it.copy(years = years, history = store.list(kind)) }
        }
    }
}
