/*
 * Renders a three-step project creation wizard whose state lives entirely in a Koin-provided
 * ProjectCreateViewModel. The screen collects 23 state flows and sends every edit back through the
 * view model's setters, so the only state it keeps itself is the scroll position of the last step.
 * The step number picks what is shown: step 0 picks one pattern, step 1 toggles any number of
 * yarns, and any other value shows the name, gauge, body profile, size and cast-on form. Every
 * step can call create(). When createdId becomes non-null, the screen goes to the project list
 * with the back stack cleared.
 */
package com.lorlenor.app.ui.project

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.DetailTabBar
import com.lorlenor.app.ui.components.DetailTabContentPadding
import com.lorlenor.app.ui.pattern.SchematicKnitContext
import com.lorlenor.app.ui.pattern.SizeSchematicDiagram
import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.service.BodyMeasurementTemplates
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Tab labels in step order. Each index must match the step number the when block below renders for
 * it, and lastIndex (2) is the upper bound used for the tab highlight.
 */
private val ProjectCreateTabs = listOf("图解", "用线", "调整")

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProjectCreateWizardScreen(
    navController: NavHostController,
    patternId: String?,
    yarnId: String? = null,
    yarnIds: String? = null,
) {
    // parametersOf hands patternId, yarnId and yarnIds over by position. All three are nullable
    // strings, so only their order tells them apart in the view model's definition.
    val vm: ProjectCreateViewModel =
        koinViewModel(parameters = { parametersOf(patternId, yarnId, yarnIds) })
    // An Int that drives both the tab highlight and the when block. Any value other than 0 or 1
    // falls into the else branch and shows the step-2 form.
    val step by vm.step.collectAsStateWithLifecycle()
    val patterns by vm.patterns.collectAsStateWithLifecycle()
    val yarns by vm.yarns.collectAsStateWithLifecycle()
    val selectedPatternId by vm.selectedPatternId.collectAsStateWithLifecycle()
    val selectedYarnIds by vm.selectedYarnIds.collectAsStateWithLifecycle()
    val needleMm by vm.needleMm.collectAsStateWithLifecycle()
    val strands by vm.strands.collectAsStateWithLifecycle()
    val gaugeStitches by vm.gaugeStitches.collectAsStateWithLifecycle()
    val gaugeRows by vm.gaugeRows.collectAsStateWithLifecycle()
    val castOn by vm.castOn.collectAsStateWithLifecycle()
    val rows by vm.knitRows.collectAsStateWithLifecycle()
    // The pattern's size entries. The schematic panel at the end of the form is shown only when
    // this list is not empty.
    val sizeMatrix by vm.diagramSizes.collectAsStateWithLifecycle()
    val schematicKnit by vm.schematicKnit.collectAsStateWithLifecycle()
    val adjustNote by vm.adjustNote.collectAsStateWithLifecycle()
    val name by vm.name.collectAsStateWithLifecycle()
    // Stays null until the view model records a created project. The effect below watches it to
    // leave the wizard.
    val createdId by vm.createdId.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val bodyProfiles by vm.bodyProfiles.collectAsStateWithLifecycle()
    val selectedBodyProfileId by vm.selectedBodyProfileId.collectAsStateWithLifecycle()
    val availableSizeLabels by vm.availableSizeLabels.collectAsStateWithLifecycle()
    val selectedSizeLabel by vm.selectedSizeLabel.collectAsStateWithLifecycle()
    val patternSearch by vm.patternSearch.collectAsStateWithLifecycle()
    val yarnSearch by vm.yarnSearch.collectAsStateWithLifecycle()

    // Keyed on createdId, so this runs once per change of the id and not on every recomposition. A
    // change from null to an id triggers exactly one navigation.
    LaunchedEffect(createdId) {
        if (createdId != null) {
            navigateBackToProjectList(navController)
        }
    }

    // Runs each time step becomes 2. It also runs again when the screen re-enters composition on
    // step 2, for example after coming back from tools/body. This is how profiles saved there show
    // up in the chip list.
    LaunchedEffect(step) {
        if (step == 2) vm.reloadBodyProfiles()
    }

    // The top-bar back action steps back while the view model allows it and otherwise clears the
    // stack to the project list. The in-form back buttons instead only pop one back-stack entry.
    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = "创建项目",
                onBack = {
                    if (vm.canGoPrevStep()) vm.prevStep() else navigateBackToProjectList(navController)
                },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Tapping a tab passes its index straight to goToStep. coerceIn keeps the highlight in
            // range: a step of 5 would highlight index 2, the same tab the else branch renders.
            DetailTabBar(
                tabs = ProjectCreateTabs,
                selectedIndex = step.coerceIn(0, ProjectCreateTabs.lastIndex),
                onSelect = vm::goToStep,
            )
            // weight(1f) gives this column the height left below the tab bar. The lists and the
            // scrolling form inside can then weight themselves and keep each step's button row in
            // view at the bottom.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = DetailTabContentPadding),
            ) {
            // The error text sits above the content of every step, so a failure from create() or a
            // step change shows whichever step is open.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp))
            }
            when (step) {
                0 -> {
                    // The search text round-trips through setPatternSearch. The patterns list
                    // below is rendered exactly as the view model emits it.
                    OutlinedTextField(
                        patternSearch,
                        onValueChange = { vm.setPatternSearch(it) },
                        label = { Text("搜索图解") },
                        placeholder = { Text("按名称搜索") },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        singleLine = true,
                    )
                    if (patterns.isEmpty()) {
                        // The empty-state text depends on the query. A blank query with no
                        // patterns means none exist yet, while a non-blank query means nothing
                        // matched.
                        Text(if (patternSearch.isBlank()) "请先导入图解" else "没有匹配的图解")
                    } else {
                        // weight(1f) lets the list take only the space left in the step column, so
                        // it scrolls on its own while the button row stays visible below it.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Keying rows by id keeps each row's identity stable when the search
                            // changes which patterns are listed.
                            items(patterns, key = { it.id }) { p ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Single choice: a radio is on only when its id equals
                                    // selectedPatternId. Clicking it leaves any change of
                                    // selection to selectPattern.
                                    RadioButton(
                                        selected = selectedPatternId == p.id,
                                        onClick = { vm.selectPattern(p.id) },
                                    )
                                    Column(Modifier.padding(start = 8.dp)) {
                                        Text(p.title)
                                        Text(p.sourceName, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Creates a draft straight from step 0, with no need to visit the later
                        // steps.
                        OutlinedButton(onClick = { vm.create(asDraft = true) }, Modifier.weight(1f)) {
                            Text("跳过并创建")
                        }
                        // Moving forward goes through nextStep, so any check on the picked pattern
                        // is done by the view model.
                        Button(onClick = vm::nextStep, Modifier.weight(1f)) { Text("下一步") }
                    }
                }
                1 -> {
                    // Works like the pattern search. The empty-state text below again depends on
                    // whether the query is blank.
                    OutlinedTextField(
                        yarnSearch,
                        onValueChange = { vm.setYarnSearch(it) },
                        label = { Text("搜索线材") },
                        placeholder = { Text("按名称搜索") },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        singleLine = true,
                    )
                    if (yarns.isEmpty()) {
                        Text(if (yarnSearch.isBlank()) "请先添加毛线库中的毛线" else "没有匹配的毛线")
                    } else {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Rows are keyed by yarn id for the same reason as the pattern list.
                            items(yarns, key = { it.id }) { y ->
                                val checked = y.id in selectedYarnIds
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Multiple choice: a box is checked when the id is in
                                    // selectedYarnIds, and both checking and unchecking call
                                    // toggleYarn.
                                    Checkbox(checked = checked, onCheckedChange = { vm.toggleYarn(y.id) })
                                    Column(Modifier.padding(start = 8.dp)) {
                                        Text(y.name)
                                        // Builds the subtitle from brand and stock. Brand "A" with
                                        // 50 g gives "A · 存量 50 g". No brand with 50 g gives " ·
                                        // 存量 50 g", separator first. With neither value it gives
                                        // "数量未记录", because only then is the builder still empty.
                                        Text(
                                            buildString {
                                                if (!y.brand.isNullOrBlank()) append(y.brand)
                                                y.remainingGrams?.let { append(" · 存量 $it g") }
                                                if (isEmpty()) append("数量未记录")
                                            },
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            {
                                // canGoPrevStep() is read both here and for the label, so the
                                // button says "上一步" or "返回" to match what a tap will do.
                                if (vm.canGoPrevStep()) vm.prevStep() else navController.popBackStack()
                            },
                            Modifier.weight(1f),
                        ) { Text(if (vm.canGoPrevStep()) "上一步" else "返回") }
                        OutlinedButton(onClick = { vm.create(asDraft = true) }, Modifier.weight(1f)) {
                            Text("跳过并创建")
                        }
                        Button(onClick = vm::nextStep, Modifier.weight(1f)) { Text("下一步") }
                    }
                }
                else -> {
                    // The step-2 form scrolls as a whole. Its weight(1f) keeps the button row
                    // below pinned at the bottom of the screen.
                    Column(
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        OutlinedTextField(
                            name,
                            onValueChange = { vm.setName(it) },
                            label = { Text("项目名称") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        // These fields show raw strings from the view model and send each
                        // keystroke to a setter, so turning strands, gauge and needle size into
                        // numbers is up to the view model.
                        OutlinedTextField(
                            strands,
                            onValueChange = vm::setStrands,
                            label = { Text("线股数（Hint）") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                gaugeStitches,
                                onValueChange = vm::setGaugeStitches,
                                label = { Text("10cm 针数") },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                            )
                            OutlinedTextField(
                                gaugeRows,
                                onValueChange = vm::setGaugeRows,
                                label = { Text("10cm 行数") },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                            )
                        }
                        OutlinedTextField(
                            needleMm,
                            onValueChange = vm::setNeedleMm,
                            label = { Text("棒针号（mm）") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        // Body profiles can be picked here and are used by the recalculation
                        // button further down.
                        Text("身材档案", style = MaterialTheme.typography.titleSmall)
                        if (bodyProfiles.isEmpty()) {
                            Text(
                                "尚未保存身材档案，请先在工具中录入。",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Navigating to tools/body leaves the wizard on the back stack. On
                            // return, the step-2 effect reloads the profiles.
                            TextButton(onClick = { navController.navigate("tools/body") }) { Text("去录入身材档案") }
                        } else {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Each chip shows the profile name plus its template label when
                                // BodyMeasurementTemplates finds the templateId. For example, a
                                // blank name with template label "X" reads "未填名称 · X", and an
                                // unknown template adds no tag.
                                bodyProfiles.forEach { profile ->
                                    val templateLabel = BodyMeasurementTemplates.find(profile.templateId)?.label
                                    FilterChip(
                                        selected = profile.id == selectedBodyProfileId,
                                        onClick = { vm.selectBodyProfile(profile.id) },
                                        label = {
                                            val tag = templateLabel?.let { " · $it" } ?: ""
                                            Text("${profile.name.ifBlank { "未填名称" }}$tag")
                                        },
                                    )
                                }
                            }
                            TextButton(onClick = { navController.navigate("tools/body") }) { Text("管理身材档案") }
                        }
                        Text("编织尺码", style = MaterialTheme.typography.titleSmall)
                        // Sizes come from the selected pattern. With none available, only a hint
                        // is shown and no size can be picked.
                        if (availableSizeLabels.isEmpty()) {
                            Text(
                                "当前图解未解析到尺码表；可在图解编辑中补充成衣尺寸。",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            Text(
                                "选择后，项目阅读器会高亮该码对应的针数/尺寸数字。",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // A chip is marked selected when its label equals
                                // selectedSizeLabel, so at most one appears selected. Clicking it
                                // passes the label to selectSizeLabel.
                                availableSizeLabels.forEach { label ->
                                    FilterChip(
                                        selected = label == selectedSizeLabel,
                                        onClick = { vm.selectSizeLabel(label) },
                                        label = { Text(label) },
                                    )
                                }
                            }
                        }
                        HorizontalDivider()
                        // Runs the view model's recalculation from the current inputs. Any note it
                        // produces is shown by the line below, which draws nothing while
                        // adjustNote is null.
                        OutlinedButton(onClick = vm::smartAdjust, Modifier.fillMaxWidth()) {
                            Text("按身材档案重新计算")
                        }
                        adjustNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Cast-on and row counts are plain text fields sent to their setters,
                            // so they can be typed in directly as well.
                            OutlinedTextField(
                                castOn,
                                onValueChange = vm::setCastOn,
                                label = { Text("起针") },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                            )
                            OutlinedTextField(
                                rows,
                                onValueChange = vm::setKnitRows,
                                label = { Text("编织行") },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                            )
                        }
                        // The schematic uses the same diagramSizes list and the schematicKnit
                        // context collected above. It is skipped for patterns with no size
                        // entries.
                        if (sizeMatrix.isNotEmpty()) {
                            ProjectCreateSchematicPanel(
                                sizes = sizeMatrix,
                                knit = schematicKnit,
                            )
                        }
                    }
                    // The last step's row has both the draft shortcut and the full create button.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            {
                                if (vm.canGoPrevStep()) vm.prevStep() else navController.popBackStack()
                            },
                            Modifier.weight(1f),
                        ) { Text(if (vm.canGoPrevStep()) "上一步" else "返回") }
                        OutlinedButton(onClick = { vm.create(asDraft = true) }, Modifier.weight(1f)) {
                            Text("跳过并创建")
                        }
                        // This is the only create() call that passes asDraft = false. Every
                        // "跳过并创建" button passes true, so only this button goes ahead with the
                        // step-2 inputs.
                        Button(onClick = { vm.create(asDraft = false) }, Modifier.weight(1f)) { Text("创建") }
                    }
                }
            }
            }
        }
    }
}

/** 回到项目列表，并把返回栈清到起始目的地。 */
private fun navigateBackToProjectList(navController: NavHostController) {
    // launchSingleTop stops a second project-list entry from being stacked. The popUpTo block
    // removes every entry above the start destination, the wizard included.
    navController.navigate("project") {
        launchSingleTop = true
        // With restoreState and saveState both false, the popped entries are thrown away rather
        // than saved, so no earlier wizard state comes back on a later visit.
        restoreState = false
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = false
        }
    }
}

/**
 * Draws the size schematic using the garment style from the knit context itself, so style and knit
 * numbers always come from the same context.
 */
@Composable
private fun ProjectCreateSchematicPanel(
    sizes: List<PatternSizeEntry>,
    knit: SchematicKnitContext,
) {
    SizeSchematicDiagram(
        sizes = sizes,
        garmentStyle = knit.style,
        knit = knit,
    )
}
