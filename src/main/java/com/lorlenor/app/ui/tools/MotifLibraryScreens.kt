/*
 * Compose screens for a motif library: a grid that lists motifs from `MotifStore`, and a detail
 * editor for one motif. The detail screen reads the motif once by id and copies its title, text
 * and image path lists into local state. The store only sees those edits when `persist()` runs.
 * Picked images are copied through `AppFileStore` on the IO dispatcher and their stored paths are
 * appended to the lists. A Colorwork motif that has saved colorwork data gets a read-only yarn
 * list and chart instead of the text and image editors.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.platform.LocalPathImage
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.PicassoGlyphColors
import com.lorlenor.app.ui.components.PicassoIcon
import com.lorlenor.app.ui.components.PicassoSectionTitle
import com.lorlenor.app.ui.components.ZoomableImage
import com.lorlenor.app.ui.components.rememberMarkedImageAddLaunchers
import com.lorlenor.shared.domain.model.Motif
import com.lorlenor.shared.domain.model.MotifColorworkData
import com.lorlenor.shared.domain.model.MotifColorworkSlot
import com.lorlenor.shared.domain.model.MotifKind
import com.lorlenor.shared.domain.model.MotifStore
import com.lorlenor.shared.platform.AppFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

@Composable
fun MotifLibraryScreen(navController: NavHostController) {
    val store = koinInject<MotifStore>()
    // Counter used only as the `remember` key below, so bumping it makes `store.list()` run again
    // within this composition.
    var refresh by remember { mutableStateOf(0) }
    val motifs = remember(refresh) { store.list() }

    Scaffold(
        topBar = {
            CompactSubTopBar("花样库", { navController.popBackStack() }) {
                // Creates a Manual motif with a default title and bumps `refresh` so the grid
                // re-reads the store. It then opens the detail screen for the new id.
                IconButton(onClick = {
                    val m = store.create("新花样", MotifKind.Manual)
                    refresh++
                    navController.navigate(Routes.motifDetail(m.id))
                }) { PicassoIcon("add", PicassoGlyphColors.onSurfaceVariant) }
            }
        },
    ) { padding ->
        if (motifs.isEmpty()) {
            // Empty state, shown when the store returns no motifs.
            Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    "暂无花样。可从编织/提花图表「加入花样库」，或点右上角添加。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Adaptive grid that fits as many columns of at least 140dp as the width allows. For
            // example, 360dp minus 24dp of content padding leaves 336dp: two columns need 290dp
            // with the 10dp gap, three need 440dp, so two columns are used.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 140.dp),
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by motif id, so ids must be unique, since duplicate keys make
                // the lazy grid throw.
                items(motifs, key = { it.id }) { motif ->
                    MotifCoverCard(
                        motif = motif,
                        onClick = { navController.navigate(Routes.motifDetail(motif.id)) },
                    )
                }
            }
        }
    }
}

/**
 * Grid card: a square, rounded cover tile above a title of at most two lines, and the whole column
 * is clickable.
 */
@Composable
private fun MotifCoverCard(
    motif: Motif,
    onClick: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onClick),
    ) {
        // `coverPath()` can be null, which selects the text fallback below.
        val cover = motif.coverPath()
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (cover != null) {
                // The cover is cropped to fill the square tile, with a decode size of 320px
                // requested for the thumbnail.
                LocalPathImage(
                    path = cover,
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = motif.title,
                    contentScale = ContentScale.Crop,
                    decodeSizePx = 320,
                )
            } else {
                // Fallback tile shows the first character of the title; an empty title gives an
                // empty string and a blank tile.
                Text(
                    motif.title.take(1),
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Text(
            motif.title,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp, start = 2.dp, end = 2.dp),
        )
    }
}

/**
 * Detail editor for one motif. Title, text and the two image lists are edited locally and written
 * back only when one of the save buttons calls `persist()`.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MotifDetailScreen(
    navController: NavHostController,
    motifId: String,
) {
    val store = koinInject<MotifStore>()
    val fileStore = koinInject<AppFileStore>()
    // Lookup runs once per `motifId`; an unknown id renders only a top bar with a back action and
    // stops there.
    val initial = remember(motifId) { store.findById(motifId) }
    if (initial == null) {
        Scaffold(topBar = { CompactSubTopBar("花样", { navController.popBackStack() }) }) { }
        return
    }

    // Edit buffers are keyed on `motifId`, so opening a different motif resets them to that
    // motif's stored values.
    var title by remember(motifId) { mutableStateOf(initial.title) }
    var text by remember(motifId) { mutableStateOf(initial.textInstructions) }
    var chartPaths by remember(motifId) { mutableStateOf(initial.chartImagePaths) }
    var photoPaths by remember(motifId) { mutableStateOf(initial.photoPaths) }
    // Status text is not keyed on the id; once set by a save it stays visible for the rest of this
    // composition.
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // May be null; the view falls back to the manual editors when it is.
    val colorworkData = remember(motifId) { store.loadColorworkData(motifId) }
    // Both the Colorwork kind and loaded data are required; a Colorwork motif without data is
    // edited like a manual one.
    val isColorworkView = initial.kind == MotifKind.Colorwork && colorworkData != null

    // Writes a copy of the originally loaded motif with the edited fields. Any field not edited
    // here keeps its loaded value. A title that trims to blank keeps the old title; for example, "
    // " saves as `initial.title`.
    fun persist() {
        store.upsert(
            initial.copy(
                title = title.trim().ifBlank { initial.title },
                textInstructions = text,
                chartImagePaths = chartPaths,
                photoPaths = photoPaths,
            ),
        )
        message = "已保存"
    }

    // Imports run one after another in the composition scope, so the list updates happen back on
    // that scope's thread. A URI whose copy throws is skipped with no message. Imported paths are
    // only held in state until the motif is saved.
    fun importImages(
        uris: List<String>,
        isChart: Boolean,
    ) {
        scope.launch {
            uris.forEach { uri ->
                runCatching {
                    // Each IO import finishes before the next starts, so stored paths are appended
                    // in the same order as `uris`.
                    withContext(Dispatchers.IO) { fileStore.importFile(uri, "motifs").absolutePath }
                }.onSuccess { stored ->
                    if (isChart) chartPaths = chartPaths + stored else photoPaths = photoPaths + stored
                }
            }
        }
    }

    // Two launcher sets share one import routine; the flag picks which list receives the new
    // paths.
    val chartAdd = rememberMarkedImageAddLaunchers { importImages(it, true) }
    val photoAdd = rememberMarkedImageAddLaunchers { importImages(it, false) }

    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = title.ifBlank { "花样" },
                onBack = { navController.popBackStack() },
            ) {
                // Toolbar save, same as the bottom button.
                IconButton(onClick = { persist() }) { PicassoIcon("check", PicassoGlyphColors.onSurfaceVariant) }
                // Deletes from the store right away, with no confirmation, then leaves the screen.
                IconButton(onClick = {
                    store.delete(motifId)
                    navController.popBackStack()
                }) { PicassoIcon("delete", PicassoGlyphColors.error) }
            }
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("标题") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            // Shows the last save message, if any, under the title field.
            message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }

            // The repeated null check lets `colorworkData` smart-cast to non-null for the section
            // call.
            if (isColorworkView && colorworkData != null) {
                MotifColorworkReadonlySection(colorworkData)
                if (chartPaths.isNotEmpty()) {
                    PicassoSectionTitle("导出预览图")
                    // A null `onRemove` hides the delete buttons, so chart images are read-only in
                    // this view and no add buttons are offered.
                    MotifImageRow(chartPaths, onRemove = null)
                }
            } else {
                PicassoSectionTitle("文字织法")
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("输入文字织法") },
                    minLines = 4,
                )

                PicassoSectionTitle("图表织法")
                // `List - element` drops only the first matching path, so a path imported twice
                // needs two taps to clear.
                MotifImageRow(chartPaths, onRemove = { chartPaths = chartPaths - it })
                // Gallery and camera actions for chart images; results arrive through `chartAdd`'s
                // callback.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(onClick = chartAdd.fromGallery) { Text("相册") }
                    OutlinedButton(onClick = chartAdd.fromCamera) { Text("拍照") }
                }

                PicassoSectionTitle("花样照片")
                // Same remove-by-value behaviour as the chart list, applied to photos.
                MotifImageRow(photoPaths, onRemove = { photoPaths = photoPaths - it })
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = photoAdd.fromGallery) { Text("相册") }
                    OutlinedButton(onClick = photoAdd.fromCamera) { Text("拍照") }
                }
            }

            TextButton(onClick = { persist() }) { Text("保存") }
        }
    }
}

/** 只读展示提花数据：用线行 + 图表（不可编辑）。 */
@Composable
private fun MotifColorworkReadonlySection(data: MotifColorworkData) {
    // Each stored slot is turned into a paint slot with a synthetic, position-based id ("motif-0",
    // "motif-1", …) and the Custom source. This is rebuilt only when `data` changes.
    val previewSlots =
        remember(data) {
            data.slots.mapIndexed { index, slot ->
                ColorworkPaintSlot(
                    id = "motif-$index",
                    markerNo = slot.markerNo,
                    label = slot.label,
                    subtitle = slot.subtitle,
                    titleLine = slot.titleLine,
                    argb = slot.argb,
                    source = ColorworkPaintSource.Custom,
                    imagePath = slot.imagePath,
                )
            }
        }
    // Cell data is converted to an array once per `data` for the chart component.
    val previewCells = remember(data) { data.cellSlots.toIntArray() }

    PicassoSectionTitle("用线（只读）")
    // With no slots, a placeholder line replaces the yarn list; the chart below is still drawn.
    if (data.slots.isEmpty()) {
        Text(
            "无色号记录",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            data.slots.forEach { slot ->
                MotifColorworkYarnRow(slot)
            }
        }
    }

    PicassoSectionTitle("提花图表（只读）")
    // Size summary built from the data, e.g. 60 columns, 40 rows and 3 slots give "60针 × 40行 ·
    // 3色".
    Text(
        "${data.columns}针 × ${data.rowCount}行 · ${data.slots.size}色",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Chart shown with `editable = false` and a no-op paint callback, capped at 420dp tall.
    ColorworkEditableChart(
        columns = data.columns,
        rowCount = data.rowCount,
        cellSlots = previewCells,
        slots = previewSlots,
        editable = false,
        onPaintCells = {},
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp),
        cellSize =
            when {
                // Cell size shrinks with width: 100 columns get 8dp (800dp wide), 60 get 10dp, 30
                // get 14dp.
                data.columns >= 80 -> 8.dp
                data.columns >= 50 -> 10.dp
                else -> 14.dp
            },
    )
}

@Composable
private fun MotifColorworkYarnRow(slot: MotifColorworkSlot) {
    // Picks the marker text colour for contrast: swatches with luminance above 0.55 get dark text.
    // For example, white (1.0) gets dark text, while pure red (about 0.21) gets white.
    val markerFg =
        if (Color(slot.argb).luminance() > 0.55f) Color(0xFF212121) else Color.White
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Solid swatch carrying the slot's marker number.
        Box(
            modifier =
                Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(slot.argb)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                slot.markerNo.toString(),
                color = markerFg,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Second swatch is a 35%-alpha tint of the slot colour. It shows the slot's image on top
        // when the path is non-blank; a blank or null path leaves only the tint.
        Box(
            modifier =
                Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(slot.argb).copy(alpha = 0.35f)),
            contentAlignment = Alignment.TopStart,
        ) {
            slot.imagePath?.takeIf { it.isNotBlank() }?.let { path ->
                LocalPathImage(
                    path = path,
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = slot.titleLine,
                    contentScale = ContentScale.Crop,
                    decodeSizePx = 96,
                )
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            // First line uses `titleLine`, or `label` when that is blank.
            Text(
                slot.titleLine.ifBlank { slot.label },
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Second line uses the subtitle, or `label` when the subtitle is blank.
            val line2 = slot.subtitle.ifBlank { slot.label }
            // Skipped when blank or identical to `titleLine`. For example, a blank subtitle with a
            // label equal to the title line shows a single line.
            if (line2.isNotBlank() && line2 != slot.titleLine) {
                Text(
                    line2,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Wrapping row of 96dp zoomable thumbnails; when `onRemove` is given, each thumbnail gets a delete
 * button that passes back its path.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MotifImageRow(
    paths: List<String>,
    onRemove: ((String) -> Unit)?,
) {
    // An empty list shows a placeholder text and returns before any layout is built.
    if (paths.isEmpty()) {
        Text(
            "暂无图片",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        paths.forEach { path ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                ZoomableImage(
                    path = path,
                    width = 96.dp,
                    height = 96.dp,
                )
                // Delete buttons are drawn only for editable lists.
                if (onRemove != null) {
                    TextButton(onClick = { onRemove(path) }) {
                        Text("删除")
                    }
                }
            }
        }
    }
}
