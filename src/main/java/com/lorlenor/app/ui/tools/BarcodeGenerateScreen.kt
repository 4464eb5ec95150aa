/*
 * Renders a batch barcode-generation form where every shown value comes from
 * BarcodeGenerateViewModel's state and every edit or button press goes straight back to a
 * view-model method, so the screen keeps no state of its own except scroll position. The
 * start-number and quantity fields echo startFromText and quantityText. The preview, progress and
 * result sections are all derived from the same state snapshot, and sequence numbers are turned
 * into display labels through YarnBarcodeCodes.formatLabel. While state.busy is true every input
 * and button is disabled, so a run cannot be restarted or have its inputs changed midway.
 */
package com.lorlenor.app.ui.tools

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
import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun BarcodeGenerateScreen(
    navController: NavHostController,
    viewModel: BarcodeGenerateViewModel = koinViewModel(),
) {
    // Collection pauses when the lifecycle drops below STARTED, and each new state value triggers
    // a recomposition of everything below.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Insets are zeroed so the Scaffold pads content only for the top bar, not for system bars.
    Scaffold(
        topBar = {
            CompactSubTopBar(title = "条码生成", onBack = { navController.popBackStack() })
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "批量生成 Code128 条码，序号最多五位（如 ${YarnBarcodeCodes.formatLabel(1)}）。" +
                    "序号从\u672c\u5de5\u5177\u4e0a\u6b21\u751f\u6210\u8bb0\u5f55\u540e\u7eed\u7f16，并保存到系统相册。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Any lastSequence of zero or below is treated as no earlier run, so the text shows
            // the label for sequence 1 rather than formatting a non-positive number.
            Text(
                text = if (state.lastSequence <= 0) {
                    "尚未生成过，将从 ${YarnBarcodeCodes.formatLabel(1)} 起"
                } else {
                    "上次生成到：${YarnBarcodeCodes.formatLabel(state.lastSequence)}"
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The supporting label appears only when the text parses to an Int of at least 1;
                // for example "12" shows formatLabel(12), while "", "0" or "abc" show nothing.
                OutlinedTextField(
                    value = state.startFromText,
                    onValueChange = viewModel::setStartFromText,
                    modifier = Modifier.weight(1f),
                    enabled = !state.busy,
                    label = { Text("从序号开始") },
                    supportingText = {
                        val n = state.startFromText.toIntOrNull()
                        if (n != null && n >= 1) {
                            Text("即 ${YarnBarcodeCodes.formatLabel(n)}")
                        }
                    },
                    singleLine = true,
                )
                // Like the other controls, this stays disabled during a run so the start sequence
                // cannot change while generate is working.
                OutlinedButton(
                    onClick = viewModel::resetStartSequence,
                    enabled = !state.busy,
                ) {
                    Text("\u6062复自动")
                }
            }
            OutlinedTextField(
                value = state.quantityText,
                onValueChange = viewModel::setQuantityText,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("数量") },
                singleLine = true,
            )
            // The whole preview block, including the total line, is hidden when the view model
            // supplies no preview lines.
            if (state.nextPreview.isNotEmpty()) {
                Text("即将生成预览：", style = MaterialTheme.typography.titleSmall)
                state.nextPreview.forEach { line ->
                    Text("· $line", style = MaterialTheme.typography.bodyMedium)
                }
                // An unparsable quantity counts as 0, so the total line shows only when the
                // quantity exceeds the preview lines; for example, 5 preview lines with quantity
                // 120 adds "… 共 120 个", while quantity 3 with 3 lines adds nothing.
                val total = state.quantityText.toIntOrNull() ?: 0
                if (total > state.nextPreview.size) {
                    Text(
                        "… 共 $total 个",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Button(
                onClick = viewModel::generate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
            ) {
                Text(if (state.busy) "生成中…" else "生成并保存到相册")
            }
            // The spinner is shown for exactly as long as the controls above are disabled.
            if (state.busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            // A non-null message is shown in the primary colour, below the button.
            state.message?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            if (state.lastResults.isNotEmpty()) {
                Text("本次结果：", style = MaterialTheme.typography.titleSmall)
                // At most 20 results are listed, each marked by its savedToGallery flag; for
                // example, 27 results give 20 lines plus an overflow line reporting 7 more.
                state.lastResults.take(20).forEach { r ->
                    val saved = if (r.savedToGallery) "已入\u76f8册" else "仅\u5e94\u7528\u5185"
                    Text("· ${r.content}（$saved）")
                }
                if (state.lastResults.size > 20) {
                    Text("… 另有 ${state.lastResults.size - 20} 个")
                }
            }
        }
    }
}
