/*
 * Turns a picked photo into a colorwork chart screen whose entire UI is drawn from one state
 * object exposed by ColorworkFromImageViewModel, with every control forwarding its event to a
 * view-model method. The flow runs in order: pick an image from the gallery or camera, optionally
 * open the region editor, enter columns, rows and color count, generate, then work with the
 * resulting chart through the palette legend, export or saving. While the state's busy flag is
 * set, every button and text field is disabled. The crop editor is drawn outside the Scaffold
 * whenever the state says it is being edited.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.platform.rememberImageAddLaunchers
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel

/**
 * Colorwork chart from a local photo.
 *
 * Pick a photo, select the region, adjust columns/rows/colors, generate
 * to inspect a chart, then export it as PNG or save it into the local motif library.
 */
@Composable
fun ColorworkFromImageScreen(
    navController: NavHostController,
    viewModel: ColorworkFromImageViewModel = koinViewModel(),
) {
    // Collected with lifecycle awareness, so updates stop while the screen is not at least
    // started; each recomposition reads one snapshot, which keeps the busy checks on all controls
    // consistent.
    val uiState by viewModel.state.collectAsStateWithLifecycle()

    // The view model's setImageUris is passed as the result callback, so images from both the
    // gallery and camera launchers below reach the view model through that one method.
    val imagePickers = rememberImageAddLaunchers(viewModel::setImageUris)

    // The zero contentWindowInsets mean the padding handed to the content accounts for the top bar
    // but no system-bar insets.
    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = "图片生成提花图表",
                onBack = { navController.popBackStack() },
            ) { TextButton(onClick = { navController.navigate("tools/colorwork-editor") }) { Text(EditorUi.TITLE) } }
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
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "选择图片后先框选生成区域，再本地像素化为提花格子：设定针数×行数与配色数，无需网络。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Both picker buttons take weight 1f, so they split the row width evenly.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = imagePickers.fromGallery,
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.busy,
                ) { Text("相册", maxLines = 1) }
                OutlinedButton(
                    onClick = imagePickers.fromCamera,
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.busy,
                ) { Text("拍照", maxLines = 1) }
            }
            // The region button appears only after an image URI is set, because the crop editor
            // below also needs a non-null URI.
            if (uiState.imageUri != null) {
                OutlinedButton(
                    onClick = viewModel::openCropEditor,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.busy,
                ) { Text("调整生成区域") }
            }

            // The three fields share the row width equally.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The fields show raw text held in state, and every keystroke is forwarded
                // unchanged. Any parsing or range checking of columns, rows and color count is
                // left to the view model, so empty or partial input shows exactly as typed.
                OutlinedTextField(
                    value = uiState.columnsText,
                    onValueChange = viewModel::setColumns,
                    label = { Text("列(针)") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.busy,
                )
                OutlinedTextField(
                    value = uiState.rowsText,
                    onValueChange = viewModel::setRows,
                    label = { Text("行(排)") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.busy,
                )
                OutlinedTextField(
                    value = uiState.colorsText,
                    onValueChange = viewModel::setColors,
                    label = { Text("配色数") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.busy,
                )
            }

            // Generating needs both an idle state and a chosen image; with no image the button
            // stays disabled even when all three fields are filled.
            Button(
                onClick = viewModel::generate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.busy && uiState.imageUri != null,
            ) { Text("开始生成") }

            if (uiState.busy) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp))
                    Text("处理中…", style = MaterialTheme.typography.bodySmall)
                }
            }

            // The status line is shown only while info is non-null.
            uiState.info?.let { msg ->
                Text(msg, style = MaterialTheme.typography.bodyMedium)
            }

            // Copying to a local val lets the null check smart-cast it, since the delegated
            // uiState cannot be smart-cast through its property. It also keeps every use below on
            // the same chart instance.
            val chart = uiState.chart
            if (chart != null) {
                // Blank notes are skipped, so an empty or whitespace-only string adds no empty
                // line.
                if (chart.notes.isNotBlank()) {
                    Text(
                        chart.notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The legend reports palette selection and removal to the view model, which then
                // supplies a new chart and selected index through state.
                ColorworkPaletteLegend(
                    chart = chart,
                    selectedIndex = uiState.selectedPaletteIndex,
                    onSelect = viewModel::selectPaletteColor,
                    onRemoveSelected = viewModel::removeSelectedPaletteColor,
                    enabled = !uiState.busy,
                )
                // Cells shrink as column count grows. For example, 80 columns give 8.dp each
                // (640.dp wide), 60 give 10.dp (600.dp), and 40 give 12.dp (480.dp).
                val cellSize = when {
                    chart.columns >= 80 -> 8.dp
                    chart.columns >= 50 -> 10.dp
                    else -> 12.dp
                }
                ColorworkChartGrid(
                    chart = chart,
                    modifier = Modifier.fillMaxWidth(),
                    cellSize = cellSize,
                )
                Text(
                    "右侧行号：底部为编织第 1 行（与原图方向一致显示）",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Export and save sit inside the chart check, so they can only act once a chart
                // has been generated.
                Button(
                    onClick = viewModel::exportPng,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.busy,
                ) { Text("导出 PNG 图表") }
                OutlinedButton(
                    onClick = viewModel::addToMotifLibrary,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.busy,
                ) { Text("加入本地提花库") }
            }

        }
    }

    // Region crop editor shown over the screen while a region is being chosen
    val cropUri = uiState.imageUri
    // The URI is read into a local so the null check can smart-cast it. The editor, emitted after
    // the Scaffold, gets the current crop and hands back either confirmCrop or cancelCropEditor.
    if (uiState.editingCrop && cropUri != null) {
        ColorworkRegionCropEditor(
            cropUri,
            uiState.crop,
            viewModel::confirmCrop,
            viewModel::cancelCropEditor,
        )
    }
}
