/*
 * Renders the create-or-edit form for a pattern, which has three tabs. A PatternEditViewModel is
 * built for the given patternId. The screen collects that view model's form, saved flag, error and
 * suggestion lists, and shows the page picked by local tab state. Field edits go through
 * viewModel.update with a copied form, so the composables keep only UI flags such as the chosen
 * tab, menu expansion and the custom-style toggle. The top-bar buttons call save(). When the
 * collected saved flag turns true, an effect leaves the screen and may open the reader.
 * YarnBallIcon is a standalone helper that maps an index to a fixed colour palette.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.platform.rememberPdfPicker
import com.lorlenor.app.ui.components.ColorFamilyPickerField
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.DetailTabBar
import com.lorlenor.app.ui.components.DetailTabContentPadding
import com.lorlenor.app.ui.components.PicassoIcon
import com.lorlenor.app.ui.components.PicassoIconKind
import com.lorlenor.app.ui.components.PicassoSectionTitle
import com.lorlenor.app.ui.components.RefreshOnResume
import com.lorlenor.shared.domain.model.KnittingMethod
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.PatternResource
import com.lorlenor.shared.domain.model.PatternResourcesParser
import com.lorlenor.shared.domain.model.Season
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Built once, in enum order, so a tab's index equals its PatternEditPage ordinal. That is what
 * lets selectedIndex use page.ordinal and onSelect map back through entries[it].
 */
private val PatternEditTabLabels = PatternEditPage.entries.map { it.label }

@Composable
fun PatternEditScreen(
    navController: NavHostController,
    patternId: String,
) {
    // The patternId is handed to the view model as a Koin parameter. The form, flags and
    // suggestions below all come from that one instance.
    val viewModel: PatternEditViewModel = koinViewModel { parametersOf(patternId) }
    val form by viewModel.form.collectAsStateWithLifecycle()
    val saved by viewModel.saved.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val designerSuggestions by viewModel.designerSuggestions.collectAsStateWithLifecycle()
    val styleSuggestions by viewModel.styleSuggestions.collectAsStateWithLifecycle()
    // These flags use remember rather than rememberSaveable. They reset to their initial values if
    // the composition is recreated, for example after a configuration change.
    var page by remember { mutableStateOf(PatternEditPage.Overview) }
    var designerMenuExpanded by remember { mutableStateOf(false) }
    // Written before save() is called, so the effect keyed on saved reads the button's choice once
    // saving finishes.
    var openReaderAfterSave by remember { mutableStateOf(false) }
    val pickPdf = rememberPdfPicker { uri -> viewModel.importPdf(uri) }

    // Restarts whenever saved changes but acts only on true. It pops the editor first and then
    // navigates. The reader therefore takes the editor's place on the back stack, and form.id is
    // read at the moment the save lands.
    LaunchedEffect(saved) {
        if (saved) {
            navController.popBackStack()
            if (openReaderAfterSave) navController.navigate(Routes.patternReader(form.id))
        }
    }
    // Each time the screen resumes, the view model re-reads the image list from the database. This
    // keeps the shown images in step with what is stored after the user returns from elsewhere.
    RefreshOnResume(onResume = { viewModel.reloadImagesFromDb() })

    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = if (form.isNew) "导入图解" else "编辑图解",
                onBack = { navController.popBackStack() },
            ) {
                // Both buttons save; this one also opens the reader afterwards.
                IconButton(onClick = { openReaderAfterSave = true; viewModel.save() }) {
                    PatternEditIcons.Save()
                }
                IconButton(onClick = { openReaderAfterSave = false; viewModel.save() }) {
                    PatternEditIcons.Done()
                }
            }
        },
        contentWindowInsets = WindowInsets(0),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DetailTabBar(
                tabs = PatternEditTabLabels,
                selectedIndex = page.ordinal,
                onSelect = { page = PatternEditPage.entries[it] },
            )
            // weight(1f) gives this column all the height left below the tab bar. Inside that
            // bounded height, verticalScroll can scroll the long forms.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = DetailTabContentPadding),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                when (page) {
                    PatternEditPage.Overview -> PatternOverviewTab(
                        form = form,
                        viewModel = viewModel,
                        styleSuggestions = styleSuggestions,
                        designerSuggestions = designerSuggestions,
                        designerMenuExpanded = designerMenuExpanded,
                        onDesignerMenuExpanded = { designerMenuExpanded = it },
                    )
                    // The Specs page stacks several editors in the same scrolling column: the size
                    // chart, the yarn items with gauge, and then the structure points and stitch
                    // tags.
                    PatternEditPage.Specs -> {
                        SizeChartEditor(
                            form.sizes,
                            onChange = { viewModel.update { f -> f.copy(sizes = it) } },
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            ParsedYarnItemsEditor(
                                form.yarnItems,
                                onChange = { viewModel.update { f -> f.copy(yarnItems = it) } },
                                compact = false,
                                onYarnLibLookup = { viewModel.lookupYarnLib(it) },
                            )
                            PicassoSectionTitle("用线密度")
                            OutlinedTextField(
                                value = form.gaugeText,
                                onValueChange = { viewModel.update { f -> f.copy(gaugeText = it) } },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("密度") },
                                minLines = 2,
                            )
                        }
                        // Its two editors emit straight into the surrounding scrolling column,
                        // with no wrapper of their own.
                        PatternNotesTab(form = form, viewModel = viewModel, navController = navController)
                    }
                    PatternEditPage.Resources -> PatternDetailsTab(
                        form = form,
                        viewModel = viewModel,
                        onPickPdf = pickPdf,
                        navController = navController,
                    )
                }
                // Placed after the when block, so a save or import error appears under whichever
                // tab is open.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun PatternOverviewTab(
    form: PatternEditForm,
    viewModel: PatternEditViewModel,
    styleSuggestions: List<String>,
    designerSuggestions: List<String>,
    designerMenuExpanded: Boolean,
    onDesignerMenuExpanded: (Boolean) -> Unit,
) {
    // Built-in presets come first and suggestions are appended. distinct keeps the first copy, so
    // a suggestion equal to a preset adds no chip. For example, presets [A, B] with suggestions
    // [B, C] give [A, B, C]. The list is rebuilt only when the suggestions change.
    val stylePresets = remember(styleSuggestions) {
        (PatternStylePresets.ALL + styleSuggestions).distinct()
    }
    // A blank style counts as not custom. Only a non-blank value missing from the chip list does.
    val isOtherStyle = form.style.isNotBlank() && form.style !in stylePresets
    // Re-derived each time the style switches between preset and custom: a non-blank style that
    // matches no preset opens the custom field.
    var showOtherStyle by remember(isOtherStyle) { mutableStateOf(isOtherStyle) }

    PicassoSectionTitle("图解名称")
    OutlinedTextField(
        value = form.title,
        onValueChange = { viewModel.update { f -> f.copy(title = it) } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("名称") },
        singleLine = true,
    )
    PicassoSectionTitle("款式")
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A preset chip is highlighted only while the custom field is hidden. This stops a custom
        // text that happens to equal a preset from lighting both that chip and "其他".
        stylePresets.forEach { style ->
            FilterChip(
                selected = form.style == style && !showOtherStyle,
                onClick = {
                    showOtherStyle = false
                    viewModel.update { f -> f.copy(style = style) }
                },
                label = { Text(style) },
            )
        }
        // The style is cleared only when it currently equals a preset, so an existing custom text
        // survives re-tapping. After clearing, isOtherStyle stays false, so the remember key does
        // not change and the field stays open. If the user then types a value equal to a preset,
        // isOtherStyle flips to false, showOtherStyle resets and the field closes with that preset
        // chip selected.
        FilterChip(
            selected = showOtherStyle,
            onClick = {
                showOtherStyle = true
                if (form.style in stylePresets) viewModel.update { f -> f.copy(style = "") }
            },
            label = { Text("其他") },
        )
    }
    if (showOtherStyle) {
        OutlinedTextField(
            value = form.style,
            onValueChange = { viewModel.update { f -> f.copy(style = it) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("自定义款式") },
            placeholder = { Text("款式") },
            singleLine = true,
        )
    }
    PicassoSectionTitle("编织方式")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping the already-selected method sets it to null, so the chips act as a single choice
        // that can be cleared. The comparison uses the form captured at composition, not the
        // lambda's f.
        KnittingMethod.entries.forEach { method ->
            FilterChip(
                selected = form.knittingMethod == method,
                onClick = { viewModel.update { f -> f.copy(knittingMethod = if (form.knittingMethod == method) null else method) } },
                label = { Text(method.labelZh()) },
            )
        }
    }
    PicassoSectionTitle("季节")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The explicit list fixes which seasons are offered and in what order. Like the method
        // chips, tapping the current season clears it to null.
        listOf(Season.Summer, Season.SpringAutumn, Season.Winter, Season.All).forEach { season ->
            FilterChip(
                selected = form.season == season,
                onClick = { viewModel.update { f -> f.copy(season = if (form.season == season) null else season) } },
                label = { Text(season.labelZh()) },
            )
        }
    }
    PicassoSectionTitle("适用")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Several audiences can be chosen at once. The toggle checks membership against f, the
        // latest form inside update, not the captured one. It removes the audience if present and
        // adds it otherwise.
        PatternAudience.entries.forEach { audience ->
            val selected = audience in form.audience
            FilterChip(
                selected = selected,
                onClick = {
                    viewModel.update { f ->
                        f.copy(
                            audience = if (audience in f.audience) f.audience - audience else f.audience + audience,
                        )
                    }
                },
                label = { Text(audience.labelZh()) },
            )
        }
    }
    PicassoSectionTitle("设计师")
    // Matching is a case-insensitive substring test, capped at 12 entries. An empty designer
    // matches every suggestion, since contains("") is true, so an empty field offers the first 12
    // names.
    val filteredDesigners = remember(form.designer, designerSuggestions) {
        designerSuggestions
            .filter { it.contains(form.designer, ignoreCase = true) }
            .take(12)
    }
    ExposedDropdownMenuBox(
        expanded = designerMenuExpanded,
        onExpandedChange = onDesignerMenuExpanded,
    ) {
        // Every keystroke reopens the menu so the filtered matches follow the text. menuAnchor
        // positions the dropdown under this field.
        OutlinedTextField(
            value = form.designer,
            onValueChange = {
                viewModel.update { f -> f.copy(designer = it) }
                onDesignerMenuExpanded(true)
            },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            label = { Text("设计师") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = designerMenuExpanded) },
            singleLine = true,
        )
        // Even when the expanded flag is true, the menu stays hidden if no suggestion matches the
        // current text.
        ExposedDropdownMenu(
            expanded = designerMenuExpanded && filteredDesigners.isNotEmpty(),
            onDismissRequest = { onDesignerMenuExpanded(false) },
        ) {
            // Picking a name replaces the whole designer text and closes the menu.
            filteredDesigners.forEach { name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        viewModel.update { f -> f.copy(designer = name) }
                        onDesignerMenuExpanded(false)
                    },
                )
            }
        }
    }
    // Colour families use the same toggle: a name already in the list is removed, otherwise it is
    // added.
    ColorFamilyPickerField(
        selectedNames = form.colorFamilies,
        onToggle = { name ->
            viewModel.update { f ->
                val next = if (name in f.colorFamilies) f.colorFamilies - name else f.colorFamilies + name
                f.copy(colorFamilies = next)
            }
        },
        title = "色系",
    )
}

@Composable
private fun PatternNotesTab(
    form: PatternEditForm,
    viewModel: PatternEditViewModel,
    navController: NavHostController,
) {
    // Structure points and stitch tags replace their whole list on each change. navController is
    // passed only to the stitch-tag editor.
    StructurePointsEditor(
        points = form.structurePoints,
        onChange = { viewModel.update { f -> f.copy(structurePoints = it) } },
    )
    PatternStitchTagsEditor(
        stitchTags = form.stitchTags,
        onChange = { viewModel.update { f -> f.copy(stitchTags = it) } },
        navController = navController,
    )
}

@Composable
private fun PatternDetailsTab(
    form: PatternEditForm,
    viewModel: PatternEditViewModel,
    onPickPdf: () -> Unit,
    navController: NavHostController,
) {
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank display name shows the placeholder "未选择" instead of empty text.
        PicassoSectionTitle("PDF 图解")
        Text(
            form.pdfDisplayName.ifBlank { "未选择" },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(onClick = onPickPdf) { Text("导入 PDF") }
    }
    // The related-search query is rebuilt from title, designer and style on every recomposition,
    // so it follows edits at once.
    PatternImagesEditor(
        imagePaths = form.imagePaths,
        coverImagePath = form.coverImagePath,
        onAddUris = { viewModel.addImages(it) },
        onRemove = { viewModel.removeImage(it) },
        onSetCover = { viewModel.setCoverImage(it) },
        relatedSearchQuery = patternRelatedSearchQuery(
            title = form.title,
            designer = form.designer,
            style = form.style,
        ),
        onPickFromPattern = if (form.pdfPath.isNotBlank() && form.id.isNotBlank()) {
            {
                // Picking an image from the pattern is offered only when both a PDF path and an id
                // exist; null is passed otherwise. The draft is persisted first, and the reader
                // opens in crop mode only when the callback reports success.
                viewModel.persistDraftForCrop { ok ->
                    if (ok) navController.navigate(
                        Routes.patternReader(
                            form.id,
                            crop = true,
                        ),
                    )
                }
            }
        } else {
            null
        },
    )
    PicassoSectionTitle("教程")
    Text(
        "可从 OCR 外链自动识别；视频站链接可直接打开观看。也可自行添加。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Resources are edited by position. Each callback copies the list and replaces or drops the
    // entry at index. The replacement starts from the resource captured at this composition, not
    // from f.resources[index].
    form.resources.forEachIndexed { index, resource ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(
                value = resource.title,
                onValueChange = { title ->
                    viewModel.update { f ->
                        val next = f.resources.toMutableList()
                        // Only the title changes here, and the existing kind is kept.
                        next[index] = resource.copy(title = title)
                        f.copy(resources = next)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标题") },
                singleLine = true,
            )
            OutlinedTextField(
                value = resource.url,
                onValueChange = { url ->
                    viewModel.update { f ->
                        val next = f.resources.toMutableList()
                        // The kind is recomputed from each new URL, so the kind label always
                        // follows what was typed last.
                        next[index] = resource.copy(url = url, kind = PatternResourcesParser.guessKind(url))
                        f.copy(resources = next)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("链接") },
                placeholder = { Text("https://") },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The open button appears only for a non-blank URL. The URL is first passed
                // through watchUrl. runCatching drops any exception thrown while opening, so a
                // link that cannot be opened does nothing instead of crashing.
                if (resource.url.isNotBlank()) {
                    // The label reads "观看" only when kind is exactly "video"; any other kind shows
                    // "打开".
                    TextButton(
                        onClick = {
                            runCatching { uriHandler.openUri(PatternResourcesParser.watchUrl(resource.url)) }
                        },
                    ) { Text(if (resource.kind == "video") "观看" else "打开") }
                }
                // Deleting by index shifts later entries down by one. Their fields recompose with
                // their new indices.
                TextButton(onClick = {
                    viewModel.update { f -> f.copy(resources = f.resources.filterIndexed { i, _ -> i != index }) }
                }) { Text("删除") }
            }
        }
    }
    // Appends a default, empty PatternResource at the end, ready for the user to fill in.
    TextButton(onClick = {
        viewModel.update { f -> f.copy(resources = f.resources + PatternResource()) }
    }) { Text("添加资源") }
}

/**
 * The index picks a colour by floor modulo over the ten-colour palette. Index 12 gives palette[2],
 * and index -1 gives palette[9].
 */
@Composable
fun YarnBallIcon(index: Int, modifier: Modifier = Modifier, size: Dp = 18.dp) {
    val palette = listOf(
        Color(0xFFE8917A), Color(0xFF64B5F6), Color(0xFFF0B429), Color(0xFFCE7B8B),
        Color(0xFF6ABF69), Color(0xFF9C7BDE), Color(0xFF5A8F72), Color(0xFFD07060),
        Color(0xFF4DB6AC), Color(0xFFFFB74D),
    )
    // Floor modulo keeps negative indices inside the palette.
    val fill = palette[index.mod(palette.size)]
    PicassoIcon(PicassoIconKind.Yarn, modifier, false, fill, size, null)
}
