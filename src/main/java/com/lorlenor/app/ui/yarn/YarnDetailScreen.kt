/*
 * Shows one yarn's detail page: a header card, three tabs (overview, specs and related), and
 * top-bar actions for barcode export, editing, sharing and creating a sibling yarn.
 * YarnDetailScreen gets a YarnDetailViewModel keyed by yarnId, collects its flows as
 * lifecycle-aware state, and passes plain values and view-model callbacks down to the private tab
 * composables. While the yarn is null, the screen shows either a not-found message or an empty
 * placeholder, depending on the view model's ready flag. Snackbar text flows one way: the view
 * model sets it, the screen shows it and then asks the view model to clear it.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.app.ui.components.DetailHero
import com.lorlenor.app.ui.components.DetailTabBar
import com.lorlenor.app.ui.components.DetailTabContentPadding
import com.lorlenor.app.ui.components.MentionText
import com.lorlenor.app.ui.components.PicassoDetailRow
import com.lorlenor.app.ui.components.PicassoSectionTitle
import com.lorlenor.app.ui.components.ImagePathList
import com.lorlenor.app.ui.components.RefreshOnResume
import com.lorlenor.app.ui.components.RegisterTopBarActions
import com.lorlenor.app.ui.components.RegisterTopBarOverflowMenu
import com.lorlenor.app.ui.components.RegisterTopBarOverride
import com.lorlenor.app.ui.components.TopBarMenuEntry
import com.lorlenor.app.ui.components.rememberIsPro
import com.lorlenor.app.ui.components.topBarAction
import com.lorlenor.app.ui.util.labelZh
import com.lorlenor.shared.data.mapper.formatFiberDisplay
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.service.SimilarYarnMode
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tab titles in display order; the index of each title is the value that selectedTab takes and
 * that the when block below switches on, so reordering this list also requires reordering those
 * branches.
 */
private val YarnDetailTabs = listOf("概览", "规格", "关联")

@Composable
fun YarnDetailScreen(
    navController: NavHostController,
    yarnId: String,
) {
    // parametersOf(yarnId) hands the id to the Koin factory, so the view model is built for this
    // specific yarn rather than for a shared default.
    val viewModel = koinViewModel<YarnDetailViewModel> { parametersOf(yarnId) }
    val yarn by viewModel.yarn.collectAsStateWithLifecycle()
    val ready by viewModel.ready.collectAsStateWithLifecycle()
    val relatedProjects by viewModel.relatedProjects.collectAsStateWithLifecycle()
    val similarMode by viewModel.similarMode.collectAsStateWithLifecycle()
    val similarYarns by viewModel.similarYarns.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val snackbarText by viewModel.snackbar.collectAsStateWithLifecycle()
    val isPro by rememberIsPro()
    val snackbarHost = remember { SnackbarHostState() }
    // Held with remember rather than rememberSaveable, so the chosen tab resets to the first one
    // if the composable is recreated, for example after a configuration change.
    var selectedTab by remember { mutableIntStateOf(0) }

    // Keyed on the message itself, so each new non-null text restarts the effect; showSnackbar
    // suspends until the snackbar is dismissed, and only then is the message cleared, which lets
    // the same text appear again later.
    LaunchedEffect(snackbarText) {
        snackbarText?.let {
            snackbarHost.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    // Asks the view model to reload each time the screen resumes, so edits made on the edit screen
    // appear after navigating back.
    RefreshOnResume { viewModel.onResumeRefresh() }

    // Uses a fixed fallback title until the yarn has loaded; the back action simply pops this
    // destination.
    RegisterTopBarOverride(yarn?.name ?: "毛线详情") { navController.popBackStack() }
    // No actions are registered while the yarn is null, so export and edit can't be triggered
    // before there is anything to act on.
    RegisterTopBarActions(
        if (yarn == null) {
            emptyList()
        } else {
            listOf(
                topBarAction(Icons.Outlined.QrCode2, "导出条码") {
                    // Taps are ignored while an operation is running, which keeps overlapping
                    // barcode exports from starting.
                    if (!busy) viewModel.exportBarcode()
                },
                topBarAction(Icons.Outlined.Edit, "编辑") {
                    navController.navigate(Routes.yarnEdit(yarnId))
                },
            )
        },
    )
    RegisterTopBarOverflowMenu(
        buildList {
            // The overflow menu is empty both before the yarn loads and while an operation is
            // running, so none of these entries can start a second operation concurrently.
            if (yarn != null && !busy) {
                add(TopBarMenuEntry("分享到小红书") { viewModel.shareToXiaohongshu() })
                add(
                    TopBarMenuEntry("分享到闲鱼") {
                        // Non-Pro users are sent to the Pro route instead of sharing; isPro is
                        // read at tap time from the remembered state.
                        if (isPro) viewModel.shareToXianyu() else navController.navigate("me/pro")
                    },
                )
                add(TopBarMenuEntry("闲鱼文案") { navController.navigate(Routes.yarnXianyu(yarnId)) })
                // Passes this yarn as fromYarn rather than as id, which opens the edit route in a
                // different mode from the edit action above.
                add(TopBarMenuEntry("添加同款其他色号") { navController.navigate(Routes.yarnEdit(fromYarn = yarnId)) })
            }
        },
    )

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHost) },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        val yarnValue = yarn
        // Two null cases: once ready is true the yarn was looked up and not found, so a message is
        // shown; before that, an empty box fills the space so the not-found text doesn't flash
        // during loading.
        if (yarnValue == null) {
            if (ready) {
                Text(
                    "未找到该毛线",
                    modifier = Modifier
                        .padding(padding)
                        .padding(16.dp),
                )
            } else {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(padding),
                )
            }
            // Leaves the Scaffold content lambda early so that the code below can treat yarnValue
            // as non-null.
            return@Scaffold
        }

        // Blank color names and blank or null brands are dropped before joining; for example
        // colorName "Red", brand null and a weight label W give "Red · W".
        val subtitle = listOfNotNull(
            yarnValue.colorName.takeIf { it.isNotBlank() },
            yarnValue.brand?.takeIf { it.isNotBlank() },
            yarnValue.weight.labelZh(),
        ).joinToString(" · ")

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Hero card
            DetailHero(
                yarnValue.name,
                subtitle,
                null,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )

            // Tab bar
            DetailTabBar(
                tabs = YarnDetailTabs,
                selectedIndex = selectedTab,
                onSelect = { selectedTab = it },
                modifier = Modifier.padding(top = 4.dp),
            )

            // weight(1f) gives the tab body all the height left under the header and tab bar, so
            // only this part scrolls and the header stays in place.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = DetailTabContentPadding),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Any index other than 0 or 1 falls to the related tab; with three tabs, that
                // means only index 2.
                when (selectedTab) {
                    0 -> YarnOverviewTab(
                        yarn = yarnValue,
                        yarnId = yarnId,
                        navController = navController,
                        onSetCover = viewModel::setCoverImage,
                        onSetColorCard = viewModel::setColorCardImage,
                    )
                    1 -> YarnSpecsTab(yarn = yarnValue)
                    else -> YarnRelatedTab(
                        similarMode = similarMode,
                        similarYarns = similarYarns,
                        projects = relatedProjects,
                        onSimilarMode = viewModel::setSimilarMode,
                        onOpenYarn = { navController.navigate(Routes.yarnDetail(it)) },
                        onOpenProject = { navController.navigate(Routes.projectDetail(it)) },
                        onDelete = { viewModel.delete { navController.popBackStack() } },
                    )
                }
            }
        }
    }
}

@Composable
private fun YarnOverviewTab(
    yarn: Yarn,
    yarnId: String,
    navController: NavHostController,
    onSetCover: (String) -> Unit,
    onSetColorCard: (String) -> Unit,
) {
    yarn.brand?.takeIf { it.isNotBlank() }?.let {
        PicassoDetailRow("品牌", it)
    }
    PicassoDetailRow("颜色", yarn.colorName)
    PicassoDetailRow(
        "粗细",
        buildString {
            append(yarn.weight.labelZh())
            // toInt truncates toward zero, so an nmValue of 28.0 shows as " · Nm2/28" and 28.9
            // would also show as 28.
            yarn.nmValue?.let { append(" · Nm2/${it.toInt()}") }
        },
    )
    // Total and remaining weight rows appear only when the values are non-null; formatGrams drops
    // a trailing .0.
    yarn.totalGrams?.let { PicassoDetailRow("重量", formatGrams(it)) }
    yarn.remainingGrams?.let { PicassoDetailRow("剩余", formatGrams(it)) }
    yarn.storageLocation?.takeIf { it.isNotBlank() }?.let {
        PicassoDetailRow("存放位置", it)
    }
    PicassoDetailRow("出售", if (yarn.forSale) "是" else "否")
    OutlinedButton(
        onClick = { navController.navigate(Routes.yarnEdit(id = yarnId, mode = "manual")) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("修改毛线信息")
    }
    yarn.notes?.takeIf { it.isNotBlank() }?.let {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PicassoSectionTitle("备注")
            MentionText(it, style = MaterialTheme.typography.bodyMedium, navController = navController)
        }
    }
    // When there are no images, a single row reading "无" is shown instead of the section title,
    // hint and list.
    if (yarn.imagePaths.isNotEmpty()) {
        PicassoSectionTitle("图片", Modifier.padding(top = 4.dp))
        Text(
            "点击放大；长按可设为主图或色卡图（提花工具用）",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        ImagePathList(
            paths = yarn.imagePaths,
            coverPath = yarn.imagePaths.firstOrNull(),
            onSetCover = onSetCover,
            colorCardPath = yarn.colorCardImagePath,
            onSetColorCard = onSetColorCard,
        )
    } else {
        PicassoDetailRow("图片", "无")
    }
}

@Composable
private fun YarnSpecsTab(yarn: Yarn) {
    PicassoDetailRow(
        "粗细",
        buildString {
            append(yarn.weight.labelZh())
            yarn.nmValue?.let { append(" · Nm2/${it.toInt()}") }
        },
    )
    // Falls back to a dash when the formatted fiber text is blank, so the composition row never
    // renders empty.
    PicassoDetailRow("成分", formatFiberDisplay(yarn.fiber).ifBlank { "—" })
    yarn.purchaseChannel?.takeIf { it.isNotBlank() }?.let { PicassoDetailRow("购买渠道", it) }
    yarn.yarnForm?.let { PicassoDetailRow("线型", it.labelZh()) }
    yarn.storageLocation?.takeIf { it.isNotBlank() }?.let { PicassoDetailRow("存放位置", it) }
    yarn.barcode?.takeIf { it.isNotBlank() }?.let { code ->
        PicassoDetailRow("条码", YarnBarcodeCodes.displayLabel(code))
    }
    yarn.purchasedAt?.let {
        // Formats purchasedAt, as epoch milliseconds passed to Date, in the device's default
        // locale and time zone; a new formatter is created on each recomposition of this block.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        PicassoDetailRow("购入时间", fmt.format(Date(it)))
    }
    // Price is shown as-is with a per-50g unit; no rounding or currency formatting is applied.
    yarn.price?.let { PicassoDetailRow("价格", "$it 元/50g") }
    // The density row shows if either gauge value exists; stitches 22.0 with rows 30.0 give "22针 ×
    // 30行 / 10cm", while stitches alone give "22针 / 10cm", since the separator needs both values.
    if (yarn.gaugeStitches != null || yarn.gaugeRows != null) {
        PicassoDetailRow(
            "密度",
            buildString {
                yarn.gaugeStitches?.let { append("${it.toInt()}针") }
                if (yarn.gaugeStitches != null && yarn.gaugeRows != null) append(" × ")
                yarn.gaugeRows?.let { append("${it.toInt()}行") }
                append(" / 10cm")
            },
        )
    }
    yarn.gaugeNeedleMm?.let { PicassoDetailRow("推荐针号", "$it mm") }
}

@Composable
private fun YarnRelatedTab(
    similarMode: SimilarYarnMode,
    similarYarns: List<Yarn>,
    projects: List<YarnRelatedProjectUi>,
    onSimilarMode: (SimilarYarnMode) -> Unit,
    onOpenYarn: (String) -> Unit,
    onOpenProject: (String) -> Unit,
    onDelete: () -> Unit,
) {
    PicassoSectionTitle("相似毛线")
    // The three chips act as a single-choice selector: each one reports its mode upward, and the
    // highlighted chip comes only from the similarMode passed in.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        FilterChip(
            selected = similarMode == SimilarYarnMode.SameName,
            onClick = { onSimilarMode(SimilarYarnMode.SameName) },
            label = { Text("同款色号") },
        )
        FilterChip(
            selected = similarMode == SimilarYarnMode.SimilarThickness,
            onClick = { onSimilarMode(SimilarYarnMode.SimilarThickness) },
            label = { Text("相近粗细") },
        )
        FilterChip(
            selected = similarMode == SimilarYarnMode.SimilarColorFamily,
            onClick = { onSimilarMode(SimilarYarnMode.SimilarColorFamily) },
            label = { Text("相近颜色色系") },
        )
    }
    if (similarYarns.isEmpty()) {
        Text(
            "暂无相似毛线",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        // Each similar yarn is a tappable text line built from its name plus any non-blank color
        // name and brand, and it opens that yarn's own detail route.
        similarYarns.forEach { item ->
            Text(
                buildString {
                    append(item.name)
                    item.colorName.takeIf { it.isNotBlank() }?.let { append(" · $it") }
                    item.brand?.takeIf { it.isNotBlank() }?.let { append(" · $it") }
                },
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenYarn(item.id) }
                    .padding(vertical = 6.dp),
            )
        }
    }

    PicassoSectionTitle("关联项目", Modifier.padding(top = 8.dp))
    if (projects.isEmpty()) {
        Text(
            "暂无使用该毛线的项目",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        projects.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenProject(item.project.id) }
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.project.name, style = MaterialTheme.typography.bodyMedium)
                // The used-grams figure is optional and truncated to an integer, so 12.7 is shown
                // as "约 12 g".
                item.usedGrams?.let {
                    Text(
                        "约 ${it.toInt()} g",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    // Calls onDelete directly; the caller decides what happens after deletion.
    TextButton(onClick = onDelete, modifier = Modifier.padding(top = 16.dp)) {
        Text("删除毛线")
    }
}

/**
 * A value with no fractional part prints as an integer (50.0 gives "50 g"), while any other value
 * keeps its Double text (12.5 gives "12.5 g"); values beyond the Int range fail the equality test
 * and also keep their Double form.
 */
private fun formatGrams(g: Double): String =
    if (g == g.toInt().toDouble()) "${g.toInt()} g" else "$g g"
