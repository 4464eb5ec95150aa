/*
 * Adds or edits one yarn record through a YarnEditViewModel created with the route's id, barcode,
 * mode and source-yarn arguments. The screen collects the form and status flows and splits the
 * form over three tab pages. Each page reads the same form snapshot and writes back through
 * view-model setters or update { copy(...) }. The screen pops itself once saved turns true. In
 * scan mode, a dialog routes key events from a barcode reader into a buffer that hands complete
 * codes to the view model. The number field and thickness-mode chips at the end are shared
 * helpers.
 */
package com.lorlenor.app.ui.yarn

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.app.platform.rememberImageAddLaunchers
import com.lorlenor.app.ui.ScanKeyHandler
import com.lorlenor.app.ui.components.BarcodeScanBuffer
import com.lorlenor.app.ui.components.EditableTagRow
import com.lorlenor.app.ui.components.ImagePathList
import com.lorlenor.app.ui.components.RegisterTopBarOverride
import com.lorlenor.app.ui.components.YarnColorMultiPicker
import com.lorlenor.app.ui.util.labelZh
import com.lorlenor.shared.domain.model.FiberTypes
import com.lorlenor.shared.domain.model.ImageCropInsets
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.YarnForm
import com.lorlenor.shared.domain.model.YarnWeightSpecs
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf

/** Route `yarn/edit`: add a yarn (by hand, by barcode, as a colour variant) or edit one. */
@Composable
fun YarnEditScreen(
    navController: NavHostController,
    yarnId: String?,
    barcode: String?,
    mode: String?,
    fromYarn: String?,
    viewModel: YarnEditViewModel = koinViewModel { parametersOf(yarnId, barcode, mode, fromYarn) },
) {
    // Every flow is collected with lifecycle awareness; form is the single snapshot all three
    // pages render from.
    val form by viewModel.form.collectAsStateWithLifecycle()
    val saved by viewModel.saved.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val hint by viewModel.hint.collectAsStateWithLifecycle()
    // The page is plain remembered state rather than view-model state, so it starts at Basic again
    // whenever the screen is recreated.
    var page by remember { mutableStateOf(YarnEditPage.Basic) }

    // Re-runs whenever saved changes but pops only when it is true, which the view model sets
    // after a successful save.
    LaunchedEffect(saved) { if (saved) navController.popBackStack() }
    // The title depends on form.isNew, and back simply pops without saving.
    RegisterTopBarOverride(if (form.isNew) "添加毛线" else "编辑毛线") { navController.popBackStack() }

    // Remembered so keystrokes collected so far survive recomposition; each finished code goes to
    // applyScannedBarcode.
    val scanBuffer = remember { BarcodeScanBuffer(onBarcode = viewModel::applyScannedBarcode) }
    val focus = remember { FocusRequester() }
    // The scan dialog exists only in scan entry mode; switching to manual, by button or by
    // dismissal, removes it.
    if (form.entryMode == YarnEntryMode.Scan) {
        // Runs once each time the dialog appears; runCatching absorbs the exception requestFocus
        // throws when the requester is not yet attached to a node.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        // The message text is made focusable and carries the preview key handler, so reader
        // keystrokes reach the buffer before anything else sees them.
        AlertDialog(
            onDismissRequest = { viewModel.setEntryMode(YarnEntryMode.Manual) },
            title = { Text("扫码录入") },
            text = {
                Text(
                    "请用扫码枪扫描毛线标签上的条码",
                    modifier = Modifier.onPreviewKeyEvent(ScanKeyHandler(scanBuffer)).focusRequester(focus).focusable(),
                )
            },
            confirmButton = { TextButton(onClick = { viewModel.setEntryMode(YarnEntryMode.Manual) }) { Text("手动填写") } },
        )
    }

    Scaffold(
        contentWindowInsets = WindowInsets(0),
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A draft save is offered only for a new record or one that is still a draft; a
                // normal save is always available.
                if (form.isNew || form.isDraft) {
                    OutlinedButton(onClick = { viewModel.save(asDraft = true) }, modifier = Modifier.weight(1f)) { Text("存草稿") }
                }
                Button(onClick = { viewModel.save() }, modifier = Modifier.weight(1f)) { Text("保存") }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The selected index is the page's ordinal, which matches the order of the tabs built
            // from the same entries list.
            TabRow(selectedTabIndex = page.ordinal) {
                YarnEditPage.entries.forEach { p ->
                    Tab(selected = p == page, onClick = { page = p }, text = { Text(p.label) })
                }
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Error and hint messages sit above whichever page is open.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                hint?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                // Only the current page is composed, so remembered state inside a page, such as
                // the crop dialog or typed needle text, is dropped on a tab switch.
                when (page) {
                    YarnEditPage.Basic -> BasicPage(viewModel, form)
                    YarnEditPage.Specs -> SpecsPage(viewModel, form)
                    YarnEditPage.More -> MorePage(viewModel, form)
                }
            }
        }
    }
}

@Composable
private fun SuggestionChips(values: List<String>, onPick: (String) -> Unit) {
    // Nothing is drawn for an empty list, and at most eight chips are shown.
    if (values.isEmpty()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.take(8).forEach { AssistChip(onClick = { onPick(it) }, label = { Text(it) }) }
    }
}

@Composable
private fun BasicPage(viewModel: YarnEditViewModel, form: YarnEditForm) {
    val nameSuggestions by viewModel.nameSuggestions.collectAsStateWithLifecycle()
    val catalogNames by viewModel.catalogNameSuggestions.collectAsStateWithLifecycle()
    val brandSuggestions by viewModel.brandSuggestions.collectAsStateWithLifecycle()
    val catalogProduct by viewModel.catalogProduct.collectAsStateWithLifecycle()
    val customColors by viewModel.customColors.collectAsStateWithLifecycle()
    var cropUri by remember { mutableStateOf<String?>(null) }
    // A picked image's URI opens the crop dialog below; cancelling the picker gives null, so no
    // dialog appears.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        cropUri = uri?.toString()
    }

    OutlinedTextField(
        value = form.brand,
        onValueChange = viewModel::setBrand,
        label = { Text("品牌") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // Brand suggestions appear only while the brand is blank; blank suggestions are removed before
    // the list is capped.
    if (form.brand.isBlank()) {
        SuggestionChips(brandSuggestions.filter { it.isNotBlank() }.take(8), viewModel::setBrand)
    }
    OutlinedTextField(
        value = form.name,
        onValueChange = viewModel::setName,
        label = { Text("名称") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // Catalog names come before history names, and duplicates are removed. A name is suggested
    // only when the trimmed input is non-empty, occurs in it ignoring case, and is not the whole
    // name ignoring case. So "wool" suggests "Merino Wool" but not "WOOL".
    val typed = form.name.trim()
    SuggestionChips(
        (catalogNames + nameSuggestions).distinct()
            .filter { typed.isNotEmpty() && it.contains(typed, ignoreCase = true) && !it.equals(typed, ignoreCase = true) },
        viewModel::selectNameSuggestion,
    )
    // The catalog colour row appears only when a matched catalog product has at least one colour.
    catalogProduct?.takeIf { it.colors.isNotEmpty() }?.let { product ->
        Text("基础库色号", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            product.colors.forEach { color ->
                AssistChip(onClick = { viewModel.selectCatalogColor(color) }, label = { Text(color.displayLabel()) })
            }
        }
    }
    // The selected colours are parsed back out of form.colorName each time, so that text is what
    // decides which swatches are marked.
    YarnColorMultiPicker(
        selectedNames = parseColorNames(form.colorName),
        colorText = form.colorName,
        customSwatches = customColors,
        onToggle = viewModel::toggleColor,
        onColorTextChange = viewModel::setColorText,
        onPickCustomImage = { pickImage.launch("image/*") },
    )
    cropUri?.let { uri ->
        // Equal margins on every side; the colour is the average of what is left.
        var margin by remember(uri) { mutableFloatStateOf(0.3f) }
        // The one slider value is used for all four insets; remember(uri) resets it to 0.3 for
        // each new image. If insets are fractions of each side, 0.3 keeps the middle 40 percent
        // and the 0.45 cap keeps at least the middle 10 percent.
        AlertDialog(
            onDismissRequest = { cropUri = null },
            title = { Text("从图片取色") },
            text = {
                Column {
                    Text("取图片中间区域的平均色，拖动调整取色范围")
                    Slider(value = margin, onValueChange = { margin = it }, valueRange = 0f..0.45f)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.addCustomColorFromCrop(uri, ImageCropInsets(margin, margin, margin, margin))
                    cropUri = null
                }) { Text("取色") }
            },
            dismissButton = { TextButton(onClick = { cropUri = null }) { Text("取消") } },
        )
    }
}

@Composable
private fun SpecsPage(viewModel: YarnEditViewModel, form: YarnEditForm) {
    val webHintMessage by viewModel.webHintMessage.collectAsStateWithLifecycle()
    val webHint by viewModel.webHint.collectAsStateWithLifecycle()
    Text("粗细", style = MaterialTheme.typography.labelLarge)
    // The mode decides whether thickness is entered as a weight-class chip or as a free Nm number.
    ThicknessModeChips(form.thicknessMode, viewModel::setThicknessMode)
    if (form.thicknessMode == ThicknessMode.Weight) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the weights listed as selectable are offered; tapping a chip passes that weight
            // to setWeight.
            YarnWeightSpecs.selectableWeights.forEach { w ->
                FilterChip(selected = form.weight == w, onClick = { viewModel.setWeight(w) }, label = { Text(w.labelZh()) })
            }
        }
    } else {
        NumberField("Nm", form.nmValue, viewModel::setNm)
    }
    Text("成分", style = MaterialTheme.typography.labelLarge)
    // Rows are addressed by index, and each callback captures its own row's index, so every edit
    // or removal targets the position in the current form.
    form.fiberParts.forEachIndexed { i, part ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(
                value = part.type,
                onValueChange = { viewModel.setFiberTypeAt(i, it) },
                label = { Text("成分") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // A percent of exactly 0.0 shows as an empty field, so a new row starts blank; other
            // values are formatted with formatNm.
            OutlinedTextField(
                value = if (part.percent == 0.0) "" else YarnWeightSpecs.formatNm(part.percent),
                onValueChange = { viewModel.setFiberPercentAt(i, it) },
                label = { Text("%") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(0.6f),
            )
            TextButton(onClick = { viewModel.removeFiberAt(i) }) { Text("删除") }
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every known fiber type except OTHER gets a quick-add chip; the last chip calls
        // addFiberRow instead.
        FiberTypes.ALL.filter { it != FiberTypes.OTHER }.forEach { type ->
            AssistChip(onClick = { viewModel.addFiberType(type) }, label = { Text(type) })
        }
        AssistChip(onClick = viewModel::addFiberRow, label = { Text("其它…") })
    }
    webHintMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // The two fill buttons appear only while a web hint is available, and each applies one part of
    // it.
    if (webHint != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::applyWebFiberHint) { Text("填入成分") }
            OutlinedButton(onClick = viewModel::applyWebGaugeHint) { Text("填入密度") }
        }
    }
    // Gauge counts are kept as typed text; no parsing happens on this page.
    NumberField("密度：针数 / 10cm", form.gaugeStitches) { v -> viewModel.update { copy(gaugeStitches = v) } }
    NumberField("密度：行数 / 10cm", form.gaugeRows) { v -> viewModel.update { copy(gaugeRows = v) } }
    // The form holds the needle size as a Double, so echoing it back would change what was typed,
    // for example "3." reformatted.
    val needleFormatted = form.gaugeNeedleMm?.let { YarnWeightSpecs.formatNm(it) }.orEmpty()
    // Initialised once from the form when the page is composed and kept only while this page stays
    // open.
    var needleText by remember { mutableStateOf(needleFormatted) }
    // The typed text is kept while it parses to the same value the form holds: "3." parses to 3.0
    // and stays as typed. If the form changes elsewhere, for example to 4.0 from a web hint, the
    // formatted value is shown instead. Empty text matches a null size.
    val needleShown = if (needleText.toDoubleOrNull() == form.gaugeNeedleMm) needleText else needleFormatted
    // Each edit stores the raw text and pushes its parsed value; unparseable text clears the size
    // to null.
    NumberField("推荐针号 mm", needleShown) { v ->
        needleText = v
        viewModel.update { copy(gaugeNeedleMm = v.toDoubleOrNull()) }
    }
    NumberField("总重量 g", form.totalGrams) { v -> viewModel.update { copy(totalGrams = v) } }
    NumberField("价格（元/50g）", form.price) { v -> viewModel.update { copy(price = v) } }
    Text("线型", style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tapping the chip that is already selected sets the form to null, so the yarn form can be
        // left unset.
        YarnForm.entries.forEach { f ->
            FilterChip(
                selected = form.yarnForm == f,
                onClick = { viewModel.update { copy(yarnForm = if (yarnForm == f) null else f) } },
                label = { Text(f.labelZh()) },
            )
        }
    }
}

@Composable
private fun MorePage(viewModel: YarnEditViewModel, form: YarnEditForm) {
    val locationTags by viewModel.locationTags.collectAsStateWithLifecycle()
    val channelTags by viewModel.channelTags.collectAsStateWithLifecycle()
    val generating by viewModel.barcodeGenerating.collectAsStateWithLifecycle()
    val exportMessage by viewModel.barcodeExportMessage.collectAsStateWithLifecycle()
    val pasteParsing by viewModel.pasteParsing.collectAsStateWithLifecycle()
    val pasteMessage by viewModel.pasteMessage.collectAsStateWithLifecycle()
    val launchers = rememberImageAddLaunchers { viewModel.addImages(it) }

    Text("存放位置", style = MaterialTheme.typography.labelLarge)
    // A blank storage location is passed as null, so no tag is highlighted.
    EditableTagRow(
        tags = locationTags,
        selected = form.storageLocation.ifBlank { null },
        onSelect = viewModel::setStorageLocation,
        onAdd = viewModel::addLocationTag,
        onRename = viewModel::renameLocationTag,
        onDelete = viewModel::deleteLocationTag,
        addTitle = "添加存放位置",
        editTitle = "编辑存放位置",
    )
    Text("购买渠道", style = MaterialTheme.typography.labelLarge)
    EditableTagRow(
        tags = channelTags,
        selected = form.purchaseChannel.ifBlank { null },
        onSelect = viewModel::setPurchaseChannel,
        onAdd = viewModel::addChannelTag,
        onRename = viewModel::renameChannelTag,
        onDelete = viewModel::deleteChannelTag,
        addTitle = "添加购买渠道",
        editTitle = "编辑购买渠道",
    )
    // The date is free text; the label gives the expected yyyy-MM-dd pattern, and nothing here
    // checks it.
    OutlinedTextField(
        value = form.purchasedAtText,
        onValueChange = { v -> viewModel.update { copy(purchasedAtText = v) } },
        label = { Text("购入日期（yyyy-MM-dd）") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Text("条码", style = MaterialTheme.typography.labelLarge)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = form.barcodeSeqText,
            onValueChange = viewModel::setBarcodeSequence,
            label = { Text("序号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f),
        )
        // Disabled while generation runs, and the label changes to show progress.
        Button(onClick = viewModel::generateBarcode, enabled = !generating) { Text(if (generating) "生成中…" else "生成条码") }
    }
    if (form.barcode.isNotBlank()) Text("条码：${YarnBarcodeCodes.displayLabel(form.barcode)}")
    // The barcode image preview appears once a path exists; the export button is hidden after it
    // has been saved to the gallery.
    if (form.barcodeImagePath.isNotBlank()) {
        ImagePathList(paths = listOf(form.barcodeImagePath), coverPath = null, onSetCover = null, itemHeight = 100.dp)
        if (!form.barcodeSavedToGallery) {
            OutlinedButton(onClick = viewModel::exportBarcodeImage) { Text("导出到相册") }
        }
    }
    exportMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    Text("图片", style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = launchers.fromGallery) { Text("相册") }
        OutlinedButton(onClick = launchers.fromCamera) { Text("拍照") }
    }
    // The highlighted cover is always the first entry of imagePaths.
    ImagePathList(
        paths = form.imagePaths,
        coverPath = form.imagePaths.firstOrNull(),
        onSetCover = viewModel::setCoverImage,
        colorCardPath = form.colorCardImagePath,
        onSetColorCard = viewModel::setColorCardImage,
    )
    // Images are numbered from 1 and removed by path, not by index.
    form.imagePaths.forEachIndexed { i, path ->
        TextButton(onClick = { viewModel.removeImage(path) }) { Text("删除第 ${i + 1} 张图片") }
    }
    OutlinedTextField(
        value = form.notes,
        onValueChange = { v -> viewModel.update { copy(notes = v) } },
        label = { Text("备注") },
        modifier = Modifier.fillMaxWidth(),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("可出售", modifier = Modifier.weight(1f))
        Switch(checked = form.forSale, onCheckedChange = { v -> viewModel.update { copy(forSale = v) } })
    }
    Text("粘贴识别", style = MaterialTheme.typography.labelLarge)
    OutlinedTextField(
        value = form.pasteText,
        onValueChange = { v -> viewModel.update { copy(pasteText = v) } },
        label = { Text("粘贴商品描述，自动填入") },
        modifier = Modifier.fillMaxWidth(),
    )
    // Parsing is disabled while a parse is running or when the pasted text is blank.
    OutlinedButton(onClick = viewModel::parsePasteText, enabled = !pasteParsing && form.pasteText.isNotBlank()) { Text("解析") }
    pasteMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

/**
 * Shared decimal-keyboard field; input is not filtered, so callers receive the raw text.
 */
@Composable
private fun NumberField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Thickness by weight class or by Nm; used by the edit form and the list's search sheet. */
@Composable
internal fun ThicknessModeChips(mode: ThicknessMode, onSelect: (ThicknessMode) -> Unit) {
    // Tapping the chip that is already selected calls onSelect again with the same mode.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = mode == ThicknessMode.Weight, onClick = { onSelect(ThicknessMode.Weight) }, label = { Text("按粗细") })
        FilterChip(selected = mode == ThicknessMode.Nm, onClick = { onSelect(ThicknessMode.Nm) }, label = { Text("按支数 Nm") })
    }
}
