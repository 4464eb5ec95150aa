/*
 * Two period-report screens share one stateless content composable. One covers knitting and one
 * covers yarn intake. Each screen collects its own view model's state with lifecycle awareness and
 * passes that view model's methods in as callbacks. The content builds the period chips and
 * renders the generated pages, the share-text controls and the history list from
 * PeriodReportUiState. Every user action goes back through a callback, so all changes happen in
 * the view model and return through its state flow.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.shared.domain.model.ReportPeriod
import org.koin.compose.viewmodel.koinViewModel

/**
 * State is collected only while the lifecycle is at least STARTED; this screen differs from the
 * intake one only in title and view model.
 */
@Composable
fun KnitReportScreen(navController: NavHostController, viewModel: KnitReportViewModel = koinViewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    PeriodReportContent(
        title = "编织小结",
        state = state,
        onBack = { navController.popBackStack() },
        onSelect = viewModel::selectPeriod,
        onGenerate = viewModel::generate,
        onOpenHistory = viewModel::openHistory,
        onShareText = viewModel::setShareText,
        onToggleEditor = viewModel::toggleShareEditor,
        onShare = viewModel::share,
    )
}

/**
 * Same wiring as the knit report, so a change to PeriodReportContent's parameters has to be made
 * in both screens.
 */
@Composable
fun YarnInboundReportScreen(navController: NavHostController, viewModel: YarnInboundReportViewModel = koinViewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    PeriodReportContent(
        title = "毛线入库小结",
        state = state,
        onBack = { navController.popBackStack() },
        onSelect = viewModel::selectPeriod,
        onGenerate = viewModel::generate,
        onOpenHistory = viewModel::openHistory,
        onShareText = viewModel::setShareText,
        onToggleEditor = viewModel::toggleShareEditor,
        onShare = viewModel::share,
    )
}

/** 报告页：选时间段、生成、历史、编辑与分享文案。 */
@Suppress("LongParameterList")
@Composable
private fun PeriodReportContent(
    title: String,
    state: PeriodReportUiState,
    onBack: () -> Unit,
    onSelect: (ReportPeriod) -> Unit,
    onGenerate: () -> Unit,
    onOpenHistory: (String) -> Unit,
    onShareText: (String) -> Unit,
    onToggleEditor: () -> Unit,
    onShare: () -> Unit,
) {
    // Two fixed rolling periods come first, then one calendar-year chip per entry of state.years
    // in that order, so two years give four chips.
    val periods = listOf(ReportPeriod.Past3Months, ReportPeriod.Past6Months) +
        state.years.map { ReportPeriod.CalendarYear(it) }
    Scaffold(
        topBar = { CompactSubTopBar(title, onBack = onBack) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip shows as selected when it equals state.selected; tapping only reports the
                // choice, and generating is a separate action.
                periods.forEach { p ->
                    FilterChip(selected = state.selected == p, onClick = { onSelect(p) }, label = { Text(p.labelZh()) })
                }
            }
            // Disabled while state.busy is true, so a second generate cannot be started from here
            // until the view model clears the flag.
            Button(onClick = onGenerate, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("生成报告") }
            // A non-null status message is shown above the pages in the primary colour.
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // Each generated page becomes a card; the footnote line is added only when it is not
            // blank.
            state.pages.forEach { page ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(page.title, style = MaterialTheme.typography.titleMedium)
                        Text(page.body, style = MaterialTheme.typography.bodyMedium)
                        if (page.footnote.isNotBlank()) Text(page.footnote, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Both the buttons and the editor sit inside this check, so a blank shareText hides
            // the editor as well.
            if (state.shareText.isNotBlank()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onToggleEditor) { Text(if (state.showShareEditor) "收起文案" else "编辑文案") }
                    Button(onClick = onShare) { Text("分享") }
                }
                if (state.showShareEditor) {
                    // The field displays state.shareText, so typed text appears only after the
                    // view model stores it through onShareText.
                    OutlinedTextField(state.shareText, onShareText, modifier = Modifier.fillMaxWidth())
                }
            }
            // The history section is composed only when at least one past report exists.
            if (state.history.isNotEmpty()) {
                Text("历史报告", style = MaterialTheme.typography.titleSmall)
                state.history.forEach { h ->
                    TextButton(onClick = { onOpenHistory(h.id) }) {
                        // The item whose id equals openedHistoryId gets the "（当前）" suffix; with no
                        // match, none is marked.
                        Text(h.periodLabel + if (h.id == state.openedHistoryId) "（当前）" else "")
                    }
                }
            }
        }
    }
}
