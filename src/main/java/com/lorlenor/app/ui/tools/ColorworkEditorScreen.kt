/*
 * Drives the colourwork chart editor from ColorworkEditorViewModel. The screen reads one state
 * object plus the local yarn list and sends every button, field and paint gesture back to the view
 * model. A canvas comes from a picked or captured image (generate, with an optional region crop)
 * or from a blank create. Its palette slots are added from local yarns or library colours, and the
 * grid is painted in either chart or stockinette view. Three overlays are drawn after the
 * Scaffold, each shown by its own state flag: the crop editor, the yarn picker and the motif name
 * dialog.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.platform.rememberImageAddLaunchers
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel

/** 提花工具：图片生成或空白画布手绘，调色板绑定毛线，平针预览，导出与加入花样库。 */
@Composable
fun ColorworkEditorScreen(
    navController: NavHostController,
    viewModel: ColorworkEditorViewModel = koinViewModel(),
) {
    val st by viewModel.state.collectAsStateWithLifecycle()
    val localYarns by viewModel.localYarns.collectAsStateWithLifecycle()
    // The launchers give gallery and camera actions, and their chosen image URIs are delivered to
    // setImageUris.
    val pickers = rememberImageAddLaunchers(viewModel::setImageUris)

    Scaffold(
        topBar = { CompactSubTopBar(EditorUi.TITLE, onBack = { navController.popBackStack() }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(EditorUi.INTRO, style = MaterialTheme.typography.bodySmall)
            Text(EditorUi.SECTION_SETUP, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The number keyboard is only a hint. The three fields hold text, and the view
                // model receives the raw strings.
                val number = KeyboardOptions(keyboardType = KeyboardType.Number)
                OutlinedTextField(st.columnsText, viewModel::setColumns, label = { Text(EditorUi.COLUMNS) }, singleLine = true, keyboardOptions = number, modifier = Modifier.weight(1f))
                OutlinedTextField(st.rowsText, viewModel::setRows, label = { Text(EditorUi.ROWS) }, singleLine = true, keyboardOptions = number, modifier = Modifier.weight(1f))
                OutlinedTextField(st.colorsText, viewModel::setColors, label = { Text(EditorUi.COLORS) }, singleLine = true, keyboardOptions = number, modifier = Modifier.weight(1f))
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = pickers.fromGallery) { Text(EditorUi.GALLERY) }
                OutlinedButton(onClick = pickers.fromCamera) { Text(EditorUi.CAMERA) }
                // Adjusting the crop region and generating appear only once an image has been
                // chosen. Generating is disabled while busy, so a second run cannot start during
                // the first.
                if (st.imageUri != null) {
                    OutlinedButton(onClick = viewModel::openCropEditor) { Text(EditorUi.ADJUST_REGION) }
                    Button(onClick = viewModel::generateFromImage, enabled = !st.busy) { Text(EditorUi.GENERATE) }
                }
                // The button label is chosen by whether a canvas exists: create when there is
                // none, resize otherwise. Both cases call the same view model method.
                OutlinedButton(onClick = viewModel::createOrResizeCanvas) { Text(if (st.hasCanvas) EditorUi.RESIZE else EditorUi.CREATE_BLANK) }
            }
            if (st.busy) Text(EditorUi.BUSY)
            st.statusMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            Text(EditorUi.PALETTE, style = MaterialTheme.typography.titleSmall)
            Text(if (st.slots.isEmpty()) EditorUi.PALETTE_EMPTY else EditorUi.PALETTE_HINT, style = MaterialTheme.typography.bodySmall)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each swatch is a 36dp square of the slot's colour showing its marker number. The
                // active slot gets a 3dp primary border and the others a 1dp outline border.
                // Tapping a swatch makes it active.
                st.slots.forEachIndexed { index, slot ->
                    val active = index == st.activeSlotIndex
                    Box(
                        Modifier.size(36.dp).background(Color(slot.argb))
                            .border(if (active) 3.dp else 1.dp, if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
                            .clickable { viewModel.selectSlot(index) },
                        contentAlignment = Alignment.Center,
                    ) { Text(slot.markerNo.toString(), color = if (Color(slot.argb).luminanceIsDark()) Color.White else Color.Black) }
                }
                // Both buttons open the same picker, differing only in which tab it starts on.
                TextButton(onClick = { viewModel.openYarnPicker(localTab = true) }) { Text(EditorUi.ADD_LOCAL) }
                TextButton(onClick = { viewModel.openYarnPicker(localTab = false) }) { Text(EditorUi.ADD_LIB) }
            }
            // Edit, delete and fill all act on the active slot, so they are hidden while the
            // palette is empty.
            if (st.slots.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = { viewModel.openEditSlot(st.activeSlotIndex) }) { Text(EditorUi.EDIT) }
                    TextButton(onClick = viewModel::removeActiveSlot) { Text(EditorUi.DELETE) }
                    TextButton(onClick = viewModel::fillAllWithActive) { Text(EditorUi.FILL_ALL) }
                }
            }

            // View mode and painting exist only once a canvas exists. Both views get the same grid
            // data and the same paintCells callback, so painting works in either view.
            if (st.hasCanvas) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(st.viewMode == ColorworkEditorViewMode.Chart, { viewModel.setViewMode(ColorworkEditorViewMode.Chart) }, { Text(EditorUi.MODE_CHART) })
                    FilterChip(st.viewMode == ColorworkEditorViewMode.Stockinette, { viewModel.setViewMode(ColorworkEditorViewMode.Stockinette) }, { Text(EditorUi.MODE_STOCK) })
                }
                if (st.viewMode == ColorworkEditorViewMode.Chart) {
                    Text(EditorUi.HINT_ROWS, style = MaterialTheme.typography.bodySmall)
                    // Both views are capped at 480dp high inside the scrolling Column.
                    ColorworkEditableChart(
                        columns = st.columns,
                        rowCount = st.rowCount,
                        cellSlots = st.cellSlots,
                        slots = st.slots,
                        editable = true,
                        onPaintCells = viewModel::paintCells,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
                    )
                } else {
                    Text(EditorUi.HINT_STOCK, style = MaterialTheme.typography.bodySmall)
                    ColorworkStockinettePreview(
                        columns = st.columns,
                        rowCount = st.rowCount,
                        cellSlots = st.cellSlots,
                        slots = st.slots,
                        editable = true,
                        onPaintCells = viewModel::paintCells,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Export and add-to-library are disabled while busy. Adding to the library
                    // first opens the name dialog instead of saving at once.
                    OutlinedButton(onClick = viewModel::exportPng, enabled = !st.busy) { Text(EditorUi.EXPORT) }
                    Button(onClick = viewModel::openMotifNameDialog, enabled = !st.busy) { Text(EditorUi.ADD_MOTIF) }
                }
            }
        }
    }

    // The URI is copied into a local so that the null check covers the exact value handed to the
    // crop editor.
    val cropUri = st.imageUri
    // The crop editor needs both the cropping flag and an image. Confirm and cancel are both
    // routed to the view model.
    if (st.cropping && cropUri != null) {
        ColorworkRegionCropEditor(cropUri, st.crop, viewModel::confirmCrop, viewModel::cancelCropEditor)
    }
    // The picker has two tabs: yarns the user owns locally, or a search of the yarn library.
    // Tapping a yarn or a library colour adds it to the palette through the view model.
    if (st.yarnPickerOpen) {
        AlertDialog(
            onDismissRequest = viewModel::closeYarnPicker,
            title = { Text(EditorUi.PICKER_TITLE) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(st.pickerLocalTab, { viewModel.setPickerTabLocal(true) }, { Text(EditorUi.TAB_LOCAL) })
                        FilterChip(!st.pickerLocalTab, { viewModel.setPickerTabLocal(false) }, { Text(EditorUi.TAB_LIB) })
                    }
                    if (st.pickerLocalTab) {
                        // An empty local list shows a message. The forEach then draws nothing.
                        if (localYarns.isEmpty()) Text(EditorUi.LOCAL_EMPTY)
                        localYarns.forEach { y ->
                            TextButton(onClick = { viewModel.addLocalYarnColor(y) }) {
                                // The button label joins brand, name and colour name with " · ". A
                                // null brand becomes empty, and any blank part is dropped.
                                Text(listOf(y.brand.orEmpty(), y.name, y.colorName).filter { it.isNotBlank() }.joinToString(" · "))
                            }
                        }
                    } else {
                        OutlinedTextField(st.pickerQuery, viewModel::setYarnLibQuery, label = { Text(EditorUi.LIB_SEARCH) }, singleLine = true)
                        // A blank query shows the hint. Only a non-blank query with no hits shows
                        // the empty message.
                        if (st.pickerQuery.isBlank()) Text(EditorUi.LIB_HINT, style = MaterialTheme.typography.bodySmall)
                        else if (st.pickerHits.isEmpty()) Text(EditorUi.LIB_EMPTY)
                        st.pickerHits.forEach { p ->
                            TextButton(onClick = { viewModel.toggleExpandProduct(p) }) { Text("${p.brand} ${p.nameZh ?: p.name}") }
                            // The single expandedProductKey means at most one product's colours
                            // are listed at a time.
                            if (st.expandedProductKey == p.key()) {
                                p.colors.forEach { c ->
                                    TextButton(onClick = { viewModel.addYarnLibColor(p, c) }) { Text("　${c.displayLabel()}") }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::closeYarnPicker) { Text(EditorUi.CLOSE) } },
        )
    }
    // The dialog edits a title draft held in the view model. Confirm adds the motif to the
    // library, and dismissal and cancel both call cancelMotifNameDialog.
    if (st.motifDialogOpen) {
        AlertDialog(
            onDismissRequest = viewModel::cancelMotifNameDialog,
            title = { Text(EditorUi.MOTIF_NAME_TITLE) },
            text = { OutlinedTextField(st.motifTitleDraft, viewModel::setMotifTitleDraft, label = { Text(EditorUi.MOTIF_NAME_LABEL) }, singleLine = true) },
            confirmButton = { TextButton(onClick = viewModel::confirmAddToMotifLibrary) { Text(EditorUi.MOTIF_NAME_CONFIRM) } },
            dismissButton = { TextButton(onClick = viewModel::cancelMotifNameDialog) { Text(EditorUi.MOTIF_NAME_CANCEL) } },
        )
    }
}

/**
 * Weighs the red, green and blue components (each 0 to 1) with the standard luma coefficients
 * 0.299, 0.587 and 0.114, and calls the colour dark below 0.5. For example, pure red gives 0.299,
 * so it is dark and gets white text. Yellow gives 0.886, so it is light and gets black text.
 */
private fun Color.luminanceIsDark(): Boolean = (0.299f * red + 0.587f * green + 0.114f * blue) < 0.5f
