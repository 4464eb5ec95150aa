/*
 * Shows a screen that turns a written knitting description into a chart and draws the result. The
 * screen holds no state of its own: it reads everything from the view model's state flow, and each
 * edit, sample chip and button calls back into the view model, whose new state then redraws the
 * screen. While the busy flag is set, the chips, both text fields and the action buttons are
 * disabled. The chart section, with its export and motif-library actions, appears only once the
 * state holds a chart.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun ChartFromDescriptionScreen(
    navController: NavHostController,
    viewModel: ChartFromDescriptionViewModel = koinViewModel()
) {
    // The delegate re-reads the state each time the flow emits. Collection pauses while the
    // lifecycle is below STARTED, so the view model's updates only reach a screen that is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Window insets are zeroed, so the padding passed to the content only makes room for the top
    // bar.
    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = "编织图表生成",
                onBack = { navController.popBackStack() }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This help text explains the description syntax that the parser accepts, including
            // round knitting, repeat-to-end and length conditions. It is static copy and does not
            // change with state.
            Text(
                "按针法描述生成棒针图表。支持圈织「圈1：重复(ktbl,ptbl)到底」、* yo, k2tog * 4 循环。「到底」若未写起针针数，仅展示 1 个循环单元；可在描述顶部加「起针: 80」铺满整圈。「织到 5cm」等长度条件不会脑补行数，仅写入备注。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )

            // 快捷示例
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip is always unselected, so it acts as a one-shot button that asks the
                // view model to load a sample. The sibling chips below work the same way with
                // other sample kinds.
                FilterChip(
                    selected = false,
                    onClick = { viewModel.loadSample(ChartFromDescriptionViewModel.SampleKind.Lace) },
                    label = { Text("花样织") },
                    enabled = !state.busy
                )
                FilterChip(
                    selected = false,
                    onClick = { viewModel.loadSample(ChartFromDescriptionViewModel.SampleKind.Rib) },
                    label = { Text("长短针") },
                    enabled = !state.busy
                )
                FilterChip(
                    selected = false,
                    onClick = { viewModel.loadSample(ChartFromDescriptionViewModel.SampleKind.Seed) },
                    label = { Text("双反平针") },
                    enabled = !state.busy
                )
            }

            // This field has no local buffer. Each keystroke goes through setDslText, and the
            // field shows whatever dslText the state holds afterwards.
            OutlinedTextField(
                value = state.dslText,
                onValueChange = viewModel::setDslText,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("按针法描述（每行：针号 操作；* *；圈织纯织片的「重复X到底」可不写针针数）") },
                enabled = !state.busy,
                minLines = 6
            )

            HorizontalDivider()

            Text("或粘贴图解文字（支持圈织/到底/织到某长度），智能生成后再到上方微调", style = MaterialTheme.typography.titleSmall)

            // This free-text field is the only input for the generate button below. Its content
            // stays separate from the description field above.
            OutlinedTextField(
                value = state.freeText,
                onValueChange = viewModel::setFreeText,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("粘贴图解文字（可粗略）") },
                enabled = !state.busy,
                minLines = 4
            )

            // The button needs both an idle state and non-blank text. For example, a pasted string
            // of only spaces or newlines keeps it disabled.
            OutlinedButton(
                onClick = viewModel::generateFromAi,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy && state.freeText.isNotBlank()
            ) {
                Text("从文字智能生成图表草稿")
            }

            // The spinner row is shown only while busy and is removed once the flag clears.
            if (state.busy) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp))
                    Text("处理中…", style = MaterialTheme.typography.bodySmall)
                }
            }

            // Each parse error gets its own line in the error colour, and each warning after it
            // uses the tertiary colour. Empty lists draw nothing.
            for (err in state.parseErrors) {
                Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            for (warn in state.parseWarnings) {
                Text(warn, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
            }
            // A null status message adds no element.
            state.statusMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

            // Everything from here down is drawn only when a chart exists. A blank title or blank
            // notes are skipped rather than shown as empty text.
            state.chart?.let { chart ->
                if (chart.title.isNotBlank()) {
                    Text(chart.title, style = MaterialTheme.typography.titleMedium)
                }
                if (chart.notes.isNotBlank()) {
                    Text(
                        chart.notes,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The grid fills the width, and the symbol legend is drawn under it.
                KnitChartGrid(chart = chart, modifier = Modifier.fillMaxWidth())
                ChartSymbolLegend()
                // Export and add-to-library depend only on the busy flag. Once a chart is shown,
                // they have no other condition.
                Button(
                    onClick = viewModel::exportPng,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy
                ) {
                    Text("导出 PNG")
                }
                OutlinedButton(
                    onClick = viewModel::addToMotifLibrary,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy
                ) {
                    Text("加入花样库")
                }
            }
        }
    }
}
