/*
 * Shows a pattern import in two steps: a processing view with parse progress, or an error with a
 * retry button, and then a review view where the parsed form is edited across three tabs before it
 * is saved. Every value on screen comes from PatternImportViewModel flows, and every edit goes
 * back to the view model, either through update with a copy lambda or through a dedicated toggle
 * or setter. A pair of buttons fixed at the bottom calls save with or without asDraft. When the
 * view model reports saved, a one-shot effect consumes the signal and navigates away, either back
 * to the cloud tools or to the new pattern's detail page.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.components.ColorFamilyPickerField
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.DetailTabBar
import com.lorlenor.app.ui.components.RefreshOnResume
import com.lorlenor.app.ui.components.DetailTabContentPadding
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.Season
import kotlin.math.roundToInt
import org.koin.compose.viewmodel.koinViewModel

/**
 * The branches of the tab when below select content by index: 0 is the overview fields, 1 is the
 * specs, and any other index is the resources. Reordering or inserting labels here changes which
 * content appears under which label.
 */
private val PatternImportReviewTabs = listOf("概览", "规格", "资源")

/**
 * FlowRow, used for the audience chips, needs ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PatternImportScreen(
    navController: NavHostController,
    viewModel: PatternImportViewModel = koinViewModel(),
) {
    // Each flow is collected with the lifecycle, so collection stops while the screen is below
    // STARTED and resumes with the latest value.
    val step by viewModel.step.collectAsStateWithLifecycle()
    val form by viewModel.form.collectAsStateWithLifecycle()
    val progressFraction by viewModel.progressFraction.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val saved by viewModel.saved.collectAsStateWithLifecycle()
    // The selected review tab is kept only in remember, not in the view model, so it goes back to
    // the first tab when this composable leaves composition.
    var reviewTab by remember { mutableStateOf(0) }

    // 进入与回到本屏时从数据库重新加载图片
    RefreshOnResume { viewModel.reloadImagesFromDb() }

    // The effect is keyed on saved, so it restarts each time saved changes, and the early return
    // makes the restart do nothing when saved is false.
    LaunchedEffect(saved) {
        if (!saved) return@LaunchedEffect
        // The signal is consumed before navigating, so that one save leads to one navigation.
        viewModel.consumeSaved()
        // popBackStack with inclusive false returns to an existing cloud tools entry and keeps it.
        // It returns false when that route is not on the back stack, and only then is the route
        // pushed, with launchSingleTop so that no duplicate copy ends up on top.
        if (viewModel.fromCloudDrive) {
            if (!navController.popBackStack("tools/cloud", false)) {
                navController.navigate("tools/cloud") { launchSingleTop = true }
            }
        } else {
            // popUpTo the import route with inclusive true removes this screen, so pressing back
            // on the detail page does not return to the finished import. form.id is read when the
            // effect runs, after the save.
            navController.navigate(Routes.patternDetail(form.id)) {
                popUpTo("pattern/import") { inclusive = true }
            }
        }
    }

    // With zero contentWindowInsets, the Scaffold adds no system-bar insets to the content, so the
    // content padding comes only from the top bar.
    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = when (step) {
                    // The when covers both steps, so the title always matches the body shown
                    // below.
                    PatternImportStep.Processing -> "智能解析"
                    PatternImportStep.Review -> "确认图解信息"
                },
                onBack = { navController.popBackStack() },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        when (step) {
            PatternImportStep.Processing -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The progress view and the error view take each other's place. Any non-null
                    // error hides the animation and the percentage.
                    if (error == null) {
                        KnittingSweaterAnimation(size = 148.dp)
                        Spacer(Modifier.height(28.dp))
                        Text(
                            text = "智能解析中，请耐心等待",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The fraction is clamped before it is scaled and rounded. For example,
                        // 0.456 becomes 45.6 and is shown as 46%, and 1.2 is clamped to 1 and
                        // shown as 100%.
                        Text(
                            text = "${(progressFraction.coerceIn(0f, 1f) * 100f).roundToInt()}%",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                    } else {
                        // error is a delegated property and cannot be smart-cast, so let is used
                        // to get a non-null value.
                        error?.let {
                            Text(text = it, color = MaterialTheme.colorScheme.error)
                        }
                        // Retry is disabled while busy, so the parse cannot start again while work is
                        // still running.
                        OutlinedButton(
                            onClick = { viewModel.startFullDocumentParse() },
                            modifier = Modifier.padding(top = 12.dp),
                            enabled = !busy,
                        ) { Text("重试") }
                    }
                }
            }
            // Review is laid out as a tab bar, then a weighted scrolling area that takes the
            // remaining height, then a save row that stays in place.
            PatternImportStep.Review -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                ) {
                    DetailTabBar(
                        tabs = PatternImportReviewTabs,
                        selectedIndex = reviewTab,
                        onSelect = { reviewTab = it },
                    )
                    // Tab 内容区可滚动，底部保存栏固定在页面下方
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = DetailTabContentPadding),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Only the selected tab's fields are composed. The other tabs' values stay
                        // in the view model's form, so switching tabs loses no edits.
                        when (reviewTab) {
                            0 -> {
                                // Each field writes through update, which receives the current
                                // form as it and returns a copy with one property changed, so the
                                // form stays the single source of the values being edited.
                                OutlinedTextField(
                                    value = form.title,
                                    onValueChange = { v -> viewModel.update { it.copy(title = v) } },
                                    label = { Text("图解名称") },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true,
                                )
                                OutlinedTextField(
                                    value = form.designer,
                                    onValueChange = { v -> viewModel.update { it.copy(designer = v) } },
                                    label = { Text("设计师") },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true,
                                )
                                OutlinedTextField(
                                    value = form.style,
                                    onValueChange = { v -> viewModel.update { it.copy(style = v) } },
                                    label = { Text("风格") },
                                    modifier = Modifier.fillMaxWidth(),
                                    placeholder = { Text("如：简约、复古、极简") },
                                    singleLine = true,
                                )
                                Text("难度（满格 3 星）", style = MaterialTheme.typography.labelLarge)
                                // The row reports the star count to set, including 0 when the
                                // current star is tapped again, and setDifficultyStars receives
                                // that value unchanged.
                                DifficultyStarsRow(
                                    stars = form.difficultyStars,
                                    onSelect = viewModel::setDifficultyStars,
                                )
                                // The season can be null, meaning none is chosen, and the picker
                                // passes null through update as it is.
                                SeasonPicker(
                                    season = form.season,
                                    onSelect = { s -> viewModel.update { it.copy(season = s) } },
                                )
                                Text("适用", style = MaterialTheme.typography.labelLarge)
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // There is one chip per PatternAudience entry. A chip is
                                    // selected when form.audience contains it, and a tap flips it
                                    // through toggleAudience.
                                    PatternAudience.entries.forEach { audience ->
                                        FilterChip(
                                            selected = form.audience.contains(audience),
                                            onClick = { viewModel.toggleAudience(audience) },
                                            label = { Text(audience.labelZh()) },
                                        )
                                    }
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Checkbox(
                                        checked = form.knittedBefore,
                                        onCheckedChange = { c -> viewModel.update { it.copy(knittedBefore = c) } },
                                    )
                                    Text("织过")
                                }
                                // The picker shows the selected names and reports each tap to
                                // toggleColor, leaving the choice between add and remove to the
                                // view model.
                                ColorFamilyPickerField(
                                    selectedNames = form.colorFamilies,
                                    onToggle = viewModel::toggleColor,
                                )
                            }
                            1 -> {
                                // The spec editors each hand back the whole new list, and the form
                                // stores it unchanged through update.
                                ParsedYarnItemsEditor(
                                    items = form.yarnItems,
                                    onChange = { list -> viewModel.update { it.copy(yarnItems = list) } },
                                )
                                Text("用线密度", style = MaterialTheme.typography.titleMedium)
                                OutlinedTextField(
                                    value = form.gaugeText,
                                    onValueChange = { v -> viewModel.update { it.copy(gaugeText = v) } },
                                    label = { Text("如：4 针 × 6 行 = 1 cm") },
                                    modifier = Modifier.fillMaxWidth(),
                                    minLines = 2,
                                )
                                SizeChartEditor(
                                    sizes = form.sizes,
                                    onChange = { list -> viewModel.update { it.copy(sizes = list) } },
                                )
                                StructurePointsEditor(
                                    points = form.structurePoints,
                                    onChange = { list -> viewModel.update { it.copy(structurePoints = list) } },
                                )
                                OutlinedTextField(
                                    value = form.stitchTags,
                                    onValueChange = { v -> viewModel.update { it.copy(stitchTags = v) } },
                                    label = { Text("技法符号") },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                // Opens the stitch symbol reference. The import screen stays on
                                // the back stack, so back returns here with the form intact.
                                TextButton(
                                    onClick = { navController.navigate("tools/stitches") },
                                ) { Text("查看织针符号说明") }
                            }
                            else -> {
                                // Image changes go to view model methods by reference. Picking
                                // from the pattern first calls persistDraftForCrop and opens the
                                // reader in crop mode for form.id only when the callback reports
                                // ok; otherwise the screen stays where it is.
                                PatternImagesEditor(
                                    imagePaths = form.imagePaths,
                                    coverImagePath = form.coverImagePath,
                                    onAddUris = viewModel::addImages,
                                    onSetCover = viewModel::setCoverImage,
                                    onRemove = viewModel::removeImage,
                                    onPickFromPattern = {
                                        viewModel.persistDraftForCrop { ok ->
                                            if (ok) navController.navigate(
                                                Routes.patternReader(
                                                    form.id,
                                                    crop = true,
                                                ),
                                            )
                                        }
                                    },
                                    relatedSearchQuery = patternRelatedSearchQuery(form.title, form.designer, form.style),
                                )
                            }
                        }
                        // The review step shows the same error text under the current tab's
                        // content, for example after a failed save.
                        error?.let {
                            Text(text = it, color = MaterialTheme.colorScheme.error)
                        }
                    }
                    // 固定底部保存栏，不随 Tab 滚动
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Draft and final import call the same save and differ only in asDraft.
                        // Both are disabled while busy, so a second save cannot start until the
                        // first one finishes.
                        OutlinedButton(
                            onClick = { viewModel.save(asDraft = true) },
                            enabled = !busy,
                            modifier = Modifier.weight(1f),
                        ) { Text("存为草稿") }
                        // This button calls the same save as the draft button with asDraft set to
                        // false, and busy disables it the same way.
                        Button(
                            onClick = { viewModel.save(asDraft = false) },
                            enabled = !busy,
                            modifier = Modifier.weight(1f),
                        ) { Text("确认导入") }
                    }
                }
            }
        }
    }
}

/**
 * Draws three star buttons. Stars 1 to stars are filled amber and the rest are outlined in the
 * theme color. Tapping star n selects n, and tapping the star equal to the current value clears
 * it: with stars at 2, tapping 2 gives 0, tapping 3 gives 3, and tapping 1 gives 1.
 */
@Composable
fun DifficultyStarsRow(stars: Int, onSelect: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.Top) {
        for (n in 1..3) {
            // 再次点击当前星级时清零
            IconButton(onClick = { onSelect(if (stars == n) 0 else n) }) {
                // The content description names each star's number for accessibility, whether it
                // is filled or not.
                Icon(
                    imageVector = if (n <= stars) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = "$n 星",
                    tint = if (n <= stars) Color(0xFFFFB300) else MaterialTheme.colorScheme.outline,
                )
            }
        }
    }
}

/**
 * Shows the season as a read-only field that opens a dropdown. Its expanded state is local to this
 * picker, and every menu item reports its choice and then closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SeasonPicker(season: Season?, onSelect: (Season?) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
    ) {
        // The field is read-only with an empty onValueChange, so its text changes only through a
        // menu choice. menuAnchor places the menu against this field.
        OutlinedTextField(
            value = season?.labelZh() ?: "未选",
            onValueChange = {},
            readOnly = true,
            label = { Text("季节") },
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
        )
        // Tapping outside the menu or pressing back closes it without calling onSelect, so the
        // season stays as it was.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // This first item stands for no season and reports null, which lets a chosen season be
            // cleared again.
            DropdownMenuItem(
                text = { Text("未选") },
                onClick = {
                    onSelect(null)
                    expanded = false
                },
            )
            // One item follows per Season entry, in declaration order, each labelled with labelZh.
            Season.entries.forEach { s ->
                DropdownMenuItem(
                    text = { Text(s.labelZh()) },
                    onClick = {
                        onSelect(s)
                        expanded = false
                    },
                )
            }
        }
    }
}
