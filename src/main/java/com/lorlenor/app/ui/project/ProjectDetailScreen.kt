package com.lorlenor.app.ui.project

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.RefreshOnResume
import com.lorlenor.shared.domain.model.ProjectBookmark
import com.lorlenor.shared.domain.model.ProjectStatus
import kotlin.math.roundToInt
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Project detail: status, satisfaction, progress ruler, grams used per yarn, body-vs-pattern
 * sizes, main size, page bookmarks and the knitting summary, with links to the reader, the
 * check-in timeline, the stitch-adjust helper and the share page.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProjectDetailScreen(
    navController: NavHostController,
    projectId: String,
) {
    val vm: ProjectDetailViewModel = koinViewModel(parameters = { parametersOf(projectId) })
    val project by vm.project.collectAsStateWithLifecycle()
    val pattern by vm.pattern.collectAsStateWithLifecycle()
    val yarns by vm.yarns.collectAsStateWithLifecycle()
    val bookmarks by vm.bookmarks.collectAsStateWithLifecycle()
    val sizeLabels by vm.availableSizeLabels.collectAsStateWithLifecycle()
    val bodyProfiles by vm.bodyProfiles.collectAsStateWithLifecycle()
    val selectedBodyId by vm.selectedBodyId.collectAsStateWithLifecycle()
    val sizeDiffs by vm.sizeDiffs.collectAsStateWithLifecycle()
    val aiSummary by vm.aiSummary.collectAsStateWithLifecycle()
    val aiLoading by vm.aiLoading.collectAsStateWithLifecycle()
    val selectBodyProfile = remember(vm) { SelectBodyProfileFunction(vm) }
    val setSelectedSizeLabel = remember(vm) { SetSelectedSizeLabelFunction(vm) }
    var renaming by remember { mutableStateOf<ProjectBookmark?>(null) }

    // Timeline, adjust and share pages change the project; they are re-read on return.
    RefreshOnResume { vm.refresh() }

    Scaffold(
        topBar = {
            CompactSubTopBar(title = project?.name ?: "项目详情", onBack = { navController.popBackStack() })
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        val p = project
        if (p == null) {
            Text("项目不存在或已删除", Modifier.padding(padding).padding(16.dp))
        } else Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                p.patternId?.let { patternId ->
                    OutlinedButton(onClick = OpenPatternReader(navController, patternId, p)) { Text("阅读图解") }
                }
                OutlinedButton(onClick = { navController.navigate(Routes.projectTimeline(p.id)) }) { Text("打卡") }
                OutlinedButton(onClick = { navController.navigate(Routes.projectAdjust(p.id)) }) { Text("调针助手") }
                OutlinedButton(onClick = { navController.navigate(Routes.projectXhs(p.id)) }) { Text("小红书分享") }
            }
            pattern?.let { Text("图解：${it.title}", style = MaterialTheme.typography.bodyMedium) }

            SectionTitle("状态")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ProjectStatus.entries.forEach { s ->
                    FilterChip(selected = p.status == s, onClick = { vm.setStatus(s) }, label = { Text(s.labelZh()) })
                }
            }
            SectionTitle("满意度")
            Row {
                // Tapping the current star count again clears the rating.
                (1..5).forEach { star ->
                    Text(
                        if (star <= (p.satisfactionStars ?: 0)) "★" else "☆",
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable {
                            vm.setSatisfaction(if (p.satisfactionStars == star) 0 else star)
                        }.padding(horizontal = 2.dp),
                    )
                }
            }
            ProgressRuler(p.progressPercent ?: 0, onCommit = vm::updateProgress)

            if (yarns.isNotEmpty()) {
                SectionTitle("用线（克）")
                yarns.forEach { y ->
                    var grams by remember(y.id, p.yarnUsedGrams[y.id]) {
                        mutableStateOf(p.yarnUsedGrams[y.id]?.toString().orEmpty())
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            listOfNotNull(y.brand, y.name, y.colorName.ifBlank { null }).joinToString(" · "),
                            Modifier.weight(1f),
                            maxLines = 2,
                        )
                        OutlinedTextField(
                            grams,
                            onValueChange = { grams = it.filter { c -> c.isDigit() || c == '.' } },
                            modifier = Modifier.width(96.dp),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                        TextButton(onClick = { vm.setYarnUsedGrams(y.id, grams.toDoubleOrNull()) }) { Text("记录") }
                    }
                }
            }

            SectionTitle("尺码对照")
            if (sizeLabels.isNotEmpty()) {
                Text("主尺码", style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    sizeLabels.forEach { label ->
                        FilterChip(
                            selected = p.selectedSizeLabel == label,
                            onClick = { setSelectedSizeLabel(label) },
                            label = { Text(label) },
                        )
                    }
                }
            }
            if (bodyProfiles.isNotEmpty()) {
                Text("身材档案", style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    bodyProfiles.forEach { b ->
                        FilterChip(
                            selected = b.id == selectedBodyId,
                            onClick = { selectBodyProfile(b.id) },
                            label = { Text(b.name.ifBlank { "未填名称" }) },
                        )
                    }
                }
            }
            if (sizeDiffs.isEmpty()) {
                Text(
                    "暂无可对照的尺寸（需身材档案与图解尺码表）",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                SizeDiffLine("部位", "身材", "图解", "差值")
                sizeDiffs.forEach { SizeDiffLine(it.measure, it.bodyCm, it.patternCm, it.deltaCm) }
            }

            SectionTitle("书签")
            if (bookmarks.isEmpty()) {
                Text("在图解阅读器中添加书签", style = MaterialTheme.typography.bodySmall)
            }
            bookmarks.forEach { bm ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${bm.name} · 第 ${bm.page + 1} 页",
                        Modifier.weight(1f).clickable(enabled = p.patternId != null) {
                            p.patternId?.let { navController.navigate(Routes.patternReader(it, p.id, bm.page)) }
                        },
                    )
                    TextButton(onClick = { renaming = bm }) { Text("重命名") }
                    TextButton(onClick = { vm.removeBookmark(bm.id) }) { Text("删除") }
                }
            }

            HorizontalDivider()
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("编织小结", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        TextButton(onClick = vm::regenerateAiSummary, enabled = !aiLoading) { Text("重新生成") }
                    }
                    Text(
                        when {
                            aiLoading -> "生成中…"
                            aiSummary != null -> aiSummary.orEmpty()
                            else -> "打卡后会自动生成小结"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            p.notes?.takeIf { it.isNotBlank() }?.let {
                SectionTitle("备注")
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    renaming?.let { bm ->
        var name by remember(bm.id) { mutableStateOf(bm.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("重命名书签") },
            text = { OutlinedTextField(name, onValueChange = { name = it }, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.renameBookmark(bm.id, name.trim())
                        renaming = null
                    },
                    enabled = name.isNotBlank(),
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("取消") } },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun SizeDiffLine(measure: String, body: String, pattern: String, delta: String) {
    Row(Modifier.fillMaxWidth()) {
        listOf(measure, body, pattern, delta).forEach {
            Text(it, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The progress ruler: a tap or drag moves the yarn ball, and the value is saved when the finger
 * lifts. The geometry matches [handleYarnBallDrag].
 */
@Composable
private fun ProgressRuler(percent: Int, onCommit: (Int) -> Unit) {
    var dragRatio by remember { mutableStateOf<Float?>(null) }
    val shown = dragRatio?.let { (it * 100).roundToInt() } ?: percent.coerceIn(0, 100)
    Text("进度 $shown%", style = MaterialTheme.typography.titleSmall)
    val track = MaterialTheme.colorScheme.outlineVariant
    val fill = MaterialTheme.colorScheme.primary
    val ball = MaterialTheme.colorScheme.tertiary
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(36.dp)
            .pointerInput(Unit) {
                awaitEachGesture {
                    handleYarnBallDrag { dragRatio = it }
                    dragRatio?.let { onCommit((it * 100).roundToInt()) }
                    dragRatio = null
                }
            },
    ) {
        val start = 22.dp.toPx()
        val end = size.width - 10.dp.toPx()
        val r = size.height * 0.46f
        val usable = (end - start - r).coerceAtLeast(1f)
        val y = size.height / 2f
        val x = start + usable * shown / 100f
        drawLine(track, Offset(start, y), Offset(end, y), strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
        for (i in 0..10) {
            val tx = start + usable * i / 10f
            drawLine(track, Offset(tx, y - 6.dp.toPx()), Offset(tx, y + 6.dp.toPx()), strokeWidth = 1.dp.toPx())
        }
        drawLine(fill, Offset(start, y), Offset(x, y), strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
        drawCircle(ball, radius = r, center = Offset(x, y))
        drawCircle(fill, radius = r * 0.6f, center = Offset(x, y), style = Stroke(1.5.dp.toPx()))
    }
}
