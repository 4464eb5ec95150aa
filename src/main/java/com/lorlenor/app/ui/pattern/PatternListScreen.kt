/*
 * Builds the pattern library screen: a row of browse tabs and user categories, an optional facet
 * panel of filter chips, and a lazy list of pattern rows, each with a long-press context menu.
 * PatternListViewModel owns the list, filter, search query, categories and stash state; the screen
 * collects those flows and calls back into the view model for every change. Local remembered flags
 * drive the dialogs for search, PDF import, category creation and thumbnail editing. PDF import
 * runs in a coroutine through importPatternPdf with the injected file store and import draft.
 * PatternListItem draws one row from a Pattern.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.pattern.PatternImportDraft
import com.lorlenor.app.platform.rememberPdfPicker
import com.lorlenor.app.platform.LocalPathImage
import com.lorlenor.app.ui.components.DraftBadge
import com.lorlenor.app.ui.components.CreateCategoryDialog
import com.lorlenor.app.ui.components.ListContextAction
import com.lorlenor.app.ui.components.ListItemContextMenu
import com.lorlenor.app.ui.components.ThumbnailEditDialog
import com.lorlenor.app.ui.components.TopBarAction
import com.lorlenor.app.ui.components.TopBarMenuEntry
import com.lorlenor.app.ui.components.RegisterTopBarActions
import com.lorlenor.app.ui.components.RegisterTopBarOverflowMenu
import com.lorlenor.app.ui.components.topBarAction
import com.lorlenor.app.ui.yarn.YarnBrowseFacetPanel
import com.lorlenor.app.ui.yarn.YarnBrowseOption
import com.lorlenor.app.ui.yarn.YarnBrowseTopTab
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.platform.AppFileStore
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Stateful entry point for the pattern list; the view model defaults to the Koin-provided
 * instance, so callers usually pass only the NavHostController used for every navigation from this
 * screen.
 */
@Composable
fun PatternListScreen(
    navController: NavHostController,
    viewModel: PatternListViewModel = koinViewModel(),
) {
    // Each view-model flow is collected with collectAsStateWithLifecycle, which stops collecting
    // while the lifecycle is below STARTED and resumes with the latest value afterwards.
    val patterns by viewModel.patterns.collectAsStateWithLifecycle()
    val filter by viewModel.filter.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val browseTab by viewModel.browseTab.collectAsStateWithLifecycle()
    val categories by viewModel.categories.collectAsStateWithLifecycle()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsStateWithLifecycle()
    // Maps a pattern id to the ids of the categories that contain it; the context menu reads it to
    // tick the categories a pattern already belongs to.
    val membership by viewModel.membership.collectAsStateWithLifecycle()
    // 各筛选 Tab 的标签选项。
    val styleOptions by viewModel.styleOptions.collectAsStateWithLifecycle()
    val designerOptions by viewModel.designerOptions.collectAsStateWithLifecycle()
    val colorTagOptions by viewModel.colorTagOptions.collectAsStateWithLifecycle()
    val fiberOptions by viewModel.fiberOptions.collectAsStateWithLifecycle()
    // The file store and import draft come from Koin and are only forwarded to importPatternPdf
    // when a PDF is picked.
    val fileStore = koinInject<AppFileStore>()
    val draft = koinInject<PatternImportDraft>()
    // A composition-bound scope: a running import coroutine is cancelled if this screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Screen-local UI flags. They survive recomposition but not configuration changes, because
    // they use remember rather than rememberSaveable.
    var showPickDialog by remember { mutableStateOf(false) }
    var importError by remember { mutableStateOf<String?>(null) }
    var showSearch by remember { mutableStateOf(false) }
    // The MutableState holders are kept next to their delegated vars because the row handlers
    // below take the holder itself, not a snapshot of its value.
    val menuForIdState = remember { mutableStateOf<String?>(null) }
    var menuForId by menuForIdState
    val thumbnailEditIdState = remember { mutableStateOf<String?>(null) }
    var thumbnailEditId by thumbnailEditIdState
    val createCategoryForItemIdState = remember { mutableStateOf<String?>(null) }
    var createCategoryForItemId by createCategoryForItemIdState
    val showCreateCategoryState = remember { mutableStateOf(false) }
    var showCreateCategory by showCreateCategoryState
    // A non-null summary opens PatternLibrarySummaryDialog; the view model sets it from the
    // overflow menu and clears it on dismiss.
    val librarySummary by viewModel.librarySummary.collectAsStateWithLifecycle()
    // Ids of patterns in the to-knit stash; used for the checked mark on the stash menu entry.
    val stashPatternIds by viewModel.stashPatternIds.collectAsStateWithLifecycle()

    // 注册全局顶栏的溢出菜单项。
    RegisterTopBarOverflowMenu(
        listOf(
            TopBarMenuEntry("按加入时间排序", onClick = { viewModel.setSortMode(PatternSortMode.CreatedAtDesc) }),
            TopBarMenuEntry("按难度排序", onClick = { viewModel.setSortMode(PatternSortMode.Difficulty) }),
            TopBarMenuEntry("按款式排列", onClick = { viewModel.setSortMode(PatternSortMode.Style) }),
            TopBarMenuEntry("按设计师排列", onClick = { viewModel.setSortMode(PatternSortMode.Designer) }),
            TopBarMenuEntry("列出所有织过图解", onClick = { viewModel.setKnittedBefore(true) }),
            TopBarMenuEntry("列出所有未织图解", onClick = { viewModel.setKnittedBefore(false) }),
            TopBarMenuEntry("按季节排序", onClick = { viewModel.setSortMode(PatternSortMode.Season) }),
            TopBarMenuEntry(
                label = "清除筛选（显示全部）",
                onClick = {
                    viewModel.clearFilters()
                    viewModel.setSearchQuery("")
                },
            ),
            TopBarMenuEntry(
                label = "图解小结",
                onClick = { viewModel.openLibrarySummary() },
            ),
        ),
    )
    // 顶栏快捷动作：搜索、导入。
    RegisterTopBarActions(
        listOf(
            topBarAction(Icons.Outlined.Search, "搜索图解") { showSearch = true },
            topBarAction(Icons.Outlined.Add, "导入图解") { showPickDialog = true },
        ),
    )

    // The picker returns the chosen document URI. The import runs in the screen scope, reports
    // failures through importError, and is given a trailing lambda that hides the pick dialog.
    // While the import runs, the dialog stays open unless that lambda or the user closes it.
    val pickPdf = rememberPdfPicker { uri ->
        scope.launch {
            // Called inside launch because it runs as a coroutine. The navigation controller lets
            // it move on to another screen after the import.
            importPatternPdf(
                uri = uri,
                fileStore = fileStore,
                draft = draft,
                navController = navController,
                onError = { importError = it },
            ) { showPickDialog = false }
        }
    }

    // WindowInsets(0) stops the Scaffold from adding system-bar insets to the content padding.
    // With no top or bottom bar here, the padding parameter is effectively zero.
    Scaffold(
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // 横向滚动的微型文字 tab。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Built-in browse tabs are highlighted only while no user category is selected.
                // Picking a category therefore clears the visual selection of every built-in tab,
                // even though browseTab keeps its last value.
                PatternBrowseTab.entries.forEach { tab ->
                    YarnBrowseTopTab(
                        label = tab.label,
                        selected = selectedCategoryId == null && browseTab == tab,
                        onClick = { viewModel.selectBrowseTab(tab) },
                    )
                }
                // The separator and the category tabs appear only when at least one category
                // exists. With none, the row holds just the built-in tabs.
                if (categories.isNotEmpty()) {
                    // 自动标签（全部/待织）与手动分类的竖向分界。
                    Box(
                        Modifier
                            .padding(horizontal = 4.dp)
                            .width(1.dp)
                            .height(16.dp)
                            .background(MaterialTheme.colorScheme.outlineVariant),
                    )
                    // A category tab is selected by id equality. Tapping one hands its id to
                    // setCategory, which overrides the built-in tab highlighting above.
                    categories.forEach { category ->
                        YarnBrowseTopTab(
                            label = category.name,
                            selected = selectedCategoryId == category.id,
                            onClick = { viewModel.setCategory(category.id) },
                        )
                    }
                }
            }
            // A faint divider at 60% alpha of outlineVariant separates the tab strip from the
            // filter panel and list.
            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(bottom = 4.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
            )

            // Import errors appear directly under the tab strip, in the error colour, whenever
            // importError is non-null.
            importError?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error)
            }

            // 全部与待织不显示筛选栏。
            if (selectedCategoryId == null && browseTab != PatternBrowseTab.All && browseTab != PatternBrowseTab.Stash) {
                // 当前 Tab 的预设标签选项。
                val options =
                    when (browseTab) {
                        // Audience and Season options come from the enum entries, so they form a
                        // fixed list. The other facets use option lists supplied by the view
                        // model. Each option is selected when it matches the current filter field.
                        PatternBrowseTab.Audience ->
                            PatternAudience.entries.map { audience ->
                                YarnBrowseOption(
                                    label = audience.labelZh(),
                                    selected = filter.audience == audience,
                                    onClick = { viewModel.setAudienceFilter(audience) },
                                )
                            }
                        // Season is fully qualified here; the selected season is compared by enum
                        // identity.
                        PatternBrowseTab.Season ->
                            com.lorlenor.shared.domain.model.Season.entries.map { season ->
                                YarnBrowseOption(
                                    label = season.labelZh(),
                                    selected = filter.season == season,
                                    onClick = { viewModel.setSeason(season) },
                                )
                            }
                        // Free-text facets match case-insensitively. For example, filter.style
                        // "Cardigan" marks the option "cardigan" as selected.
                        PatternBrowseTab.Style ->
                            styleOptions.map { style ->
                                YarnBrowseOption(
                                    label = style,
                                    selected = filter.style.equals(style, ignoreCase = true),
                                    onClick = { viewModel.setStyleFilter(style) },
                                )
                            }
                        // Designer options follow the same rule: filter.designer is compared to
                        // each label ignoring case.
                        PatternBrowseTab.Designer ->
                            designerOptions.map { designer ->
                                YarnBrowseOption(
                                    label = designer,
                                    selected = filter.designer.equals(designer, ignoreCase = true),
                                    onClick = { viewModel.setDesignerFilter(designer) },
                                )
                            }
                        // The Color family tab filters on colorTag, one of the view-model-provided
                        // tag strings.
                        PatternBrowseTab.ColorFamily ->
                            colorTagOptions.map { tag ->
                                YarnBrowseOption(
                                    label = tag,
                                    selected = filter.colorTag.equals(tag, ignoreCase = true),
                                    onClick = { viewModel.setColorTagFilter(tag) },
                                )
                            }
                        // The Fiber tab filters on fiberType using fiberOptions.
                        PatternBrowseTab.Fiber ->
                            fiberOptions.map { fiber ->
                                YarnBrowseOption(
                                    label = fiber,
                                    selected = filter.fiberType.equals(fiber, ignoreCase = true),
                                    onClick = { viewModel.setFiberFilter(fiber) },
                                )
                            }
                        // This branch exists so the when stays exhaustive. The enclosing if
                        // already excludes these two tabs.
                        PatternBrowseTab.All, PatternBrowseTab.Stash -> emptyList()
                    }
                // When the options list is empty, the panel shows "暂无" followed by the current
                // tab's label, so the message names the facet that has no values.
                YarnBrowseFacetPanel(
                    options = options,
                    emptyLabel = "暂无${browseTab.label}",
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // The stash header is shown only on the Stash tab with no category selected, matching
            // the rule used for tab highlighting.
            if (browseTab == PatternBrowseTab.Stash && selectedCategoryId == null) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp, bottom = 8.dp),
                ) {
                    Text("待织清单", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "想织但还没开项目的图解",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Hint precedence: the Stash tab always gets its own hint, even with active filters.
            // Next, any non-blank search text or any set filter field gives the no-match message.
            // Only when nothing narrows the list does it suggest importing a PDF.
            if (patterns.isEmpty()) {
                val hint =
                    when {
                        browseTab == PatternBrowseTab.Stash -> "暂无待织图解。在「全部」里长按图解可加入本清单。"
                        // This lists every filter field the view model exposes. A new filter field
                        // must be added here, or an empty filtered result will be reported as an
                        // empty library.
                        searchQuery.isNotBlank() ||
                            filter.knittedBefore != null ||
                            filter.season != null ||
                            filter.style.isNotBlank() ||
                            filter.designer.isNotBlank() ||
                            filter.colorTag.isNotBlank() ||
                            filter.fiberType.isNotBlank() ||
                            filter.audience != null ->
                            "没有符合条件的图解"
                        else -> "暂无图解，点击标题栏右上角导入 PDF"
                    }
                Text(
                    text = hint,
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
            } else {
                // The 24dp bottom padding keeps the last row clear of the screen edge. Rows are
                // spaced by PatternListItemSpacing.
                LazyColumn(
                    contentPadding = PaddingValues(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(PatternListItemSpacing),
                ) {
                    // Keying by pattern id keeps each row's composition, including its context
                    // menu state, attached to the same pattern when sorting or filtering reorders
                    // the list. A single contentType lets every row reuse the same layout slots.
                    items(patterns, key = { it.id }, contentType = { "pattern" }) { pattern ->
                        // The Box anchors the long-press menu to its row.
                        Box {
                            // A tap navigates straight to the detail route. A long press goes
                            // through OpenMenu, which receives the menu-state holder.
                            PatternListItem(
                                pattern = pattern,
                                onOpen = { navController.navigate(Routes.patternDetail(pattern.id)) },
                                onLongClick = OpenMenu(pattern, menuForIdState),
                            )
                            // A pattern with no membership entry is treated as belonging to no
                            // category.
                            val inCategories = membership[pattern.id].orEmpty()
                            // Only the row whose id equals menuForId expands its menu. Because
                            // LazyColumn keys must be unique, at most one row's menu is open at a
                            // time.
                            ListItemContextMenu(
                                expanded = menuForId == pattern.id,
                                onDismiss = CloseMenu(menuForIdState),
                                actions = listOf(
                                    ListContextAction("查看详情", onClick = OpenPatternDetail(navController, pattern)),
                                    ListContextAction("编辑", onClick = OpenPatternEdit(navController, pattern)),
                                    ListContextAction("阅读图解", onClick = OpenPatternReader(navController, pattern)),
                                    ListContextAction("开始项目", onClick = CreateProject(navController, pattern)),
                                    ListContextAction("喜欢", checked = pattern.liked, onClick = ToggleLiked(viewModel, pattern)),
                                    ListContextAction(
                                        "加入待织清单",
                                        checked = pattern.id in stashPatternIds,
                                        onClick = ToggleKnitStash(pattern, viewModel, rememberUpdatedState(stashPatternIds)),
                                    ),
                                    ListContextAction(
                                        "加入分类",
                                        children = categories.map { category ->
                                            val inCat = category.id in inCategories
                                            // Each category entry is ticked from membership. The
                                            // current inCat value goes to the handler so it knows
                                            // whether the click should add or remove. A "新建分类…"
                                            // entry is always appended after the categories.
                                            ListContextAction(
                                                category.name,
                                                checked = inCat,
                                                onClick = ToggleCategoryMembership(viewModel, pattern, category, inCat),
                                            )
                                        } + ListContextAction(
                                            "新建分类…",
                                            onClick = ShowCreateCategory(pattern, createCategoryForItemIdState, showCreateCategoryState),
                                        ),
                                    ),
                                    ListContextAction("缩略图", onClick = OpenThumbnailEdit(pattern, thumbnailEditIdState)),
                                    ListContextAction("删除", destructive = true, onClick = DeletePattern(viewModel, pattern)),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    // The summary dialog's dismissal goes back through the view model, which owns the summary
    // state.
    librarySummary?.let { summary ->
        PatternLibrarySummaryDialog(summary = summary, onDismiss = viewModel::dismissLibrarySummary)
    }

    // Both the cancel and confirm paths reset the target item id, so a later dialog opened from
    // the overflow menu does not assign to a stale pattern. When the id is null, only the category
    // name reaches createCategoryAndAssign with no item.
    if (showCreateCategory) {
        CreateCategoryDialog(
            onDismiss = { showCreateCategory = false; createCategoryForItemId = null },
            onConfirm = { name ->
                viewModel.createCategoryAndAssign(name, createCategoryForItemId)
                showCreateCategory = false
                createCategoryForItemId = null
            },
        )
    }

    // A full-width dialog: usePlatformDefaultWidth = false lets the Surface take 92% of the window
    // width, offset 48dp from the top.
    if (showSearch) {
        Dialog(
            onDismissRequest = { showSearch = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(
                modifier =
                    Modifier
                        .fillMaxWidth(0.92f)
                        .padding(top = 48.dp),
                shape = MaterialTheme.shapes.large,
                tonalElevation = 6.dp,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("搜索图解", style = MaterialTheme.typography.titleMedium)
                    // Each keystroke goes straight to setSearchQuery. The dialog and the list
                    // behind it read the same searchQuery flow.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = viewModel::setSearchQuery,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("输入关键字") },
                        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                        singleLine = true,
                    )
                    // The dialog shows at most the first 12 entries of the screen's current
                    // patterns list, in the list's current order.
                    val results = if (searchQuery.isBlank()) patterns.take(12) else patterns.take(12)
                    // A blank query shows a prompt rather than a preview of the list.
                    if (searchQuery.isBlank()) {
                        Text(
                            "输入关键字后显示匹配结果",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else if (results.isEmpty()) {
                        // Shown when the query is non-blank but the patterns list is empty.
                        Text("无匹配", style = MaterialTheme.typography.bodyMedium)
                    } else {
                        results.forEach { pattern ->
                            Text(
                                text = pattern.title,
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The dialog is closed before navigating, so returning
                                            // to this screen does not reopen it.
                                            showSearch = false
                                            navController.navigate(Routes.patternDetail(pattern.id))
                                        }.padding(vertical = 10.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            HorizontalDivider()
                        }
                    }
                    // An explicit close button, in addition to dismissing by tapping outside or
                    // pressing back.
                    TextButton(
                        onClick = { showSearch = false },
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Text("关闭")
                    }
                }
            }
        }
    }

    // The confirm button launches the system PDF picker. The dialog itself closes only through
    // cancel, outside dismissal, or the callback given to importPatternPdf.
    if (showPickDialog) {
        AlertDialog(
            onDismissRequest = { showPickDialog = false },
            confirmButton = {
                TextButton(onClick = pickPdf) { Text("选择 PDF") }
            },
            dismissButton = {
                TextButton(onClick = { showPickDialog = false }) { Text("取消") }
            },
            title = { Text("导入图解") },
            text = { Text("选择一个 PDF 文件导入为图解。") },
        )
    }

    // The pattern is looked up by id on every recomposition, so changes to its images made through
    // the view model appear in the open dialog.
    thumbnailEditId?.let { editId ->
        val pattern = patterns.firstOrNull { it.id == editId }
        if (pattern != null) {
            ThumbnailEditDialog(
                title = "编辑缩略图 · ${pattern.title}",
                imagePaths = pattern.imagePaths,
                coverPath = pattern.thumbnailPath(),
                onAddUris = { paths -> viewModel.addThumbnailImages(editId, paths) },
                onRemove = { path -> viewModel.removeThumbnailImage(editId, path) },
                onSetCover = { path -> viewModel.setCoverImage(editId, path) },
                onDismiss = { thumbnailEditId = null },
            )
        } else {
            // If the pattern is no longer in the list, for example after deletion or filtering,
            // the id is cleared so no dialog stays pending.
            thumbnailEditId = null
        }
    }
}

/**
 * Layout constants for list rows: a 40dp square thumbnail, inner padding, and the vertical gap
 * between rows.
 */
private val PatternListThumbSize = 40.dp
private val PatternListRowHPadding = 12.dp     // 横向内边距
private val PatternListRowVPadding = 10.dp     // 纵向内边距
private val PatternListItemSpacing = 8.dp

// 单行图解列表项：缩略图 + 标题 + 作者行。
@Composable
private fun PatternListItem(
    pattern: Pattern,
    onOpen: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Modifier order matters here. The background is drawn first, then combinedClickable, then
    // padding, so the click and long-press area and its ripple cover the whole row including its
    // padding.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .combinedClickable(onLongClick = onLongClick, onClick = onOpen)
                .padding(horizontal = PatternListRowHPadding, vertical = PatternListRowVPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 缩略图：有封面显示封面，否则显示占位文字。
        val cover = pattern.thumbnailPath()
        // The thumbnail is a fixed 40dp square clipped to 6dp corners. The surfaceVariant
        // background shows behind the placeholder text and any transparent image areas.
        Box(
            modifier =
                Modifier
                    .size(PatternListThumbSize)
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (cover != null) {
                // Crop scales the image to fill the square and trims the overflow, so covers of
                // any aspect ratio keep the same row height.
                LocalPathImage(cover, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(text = "图", style = MaterialTheme.typography.labelSmall)
            }
            // 收藏徽标叠在缩略图角落。
            if (pattern.liked) {
                // The heart is drawn last in the Box, so it sits above the cover image, inset 2dp
                // from the bottom-right corner.
                Icon(
                    imageVector = Icons.Filled.Favorite,
                    contentDescription = "喜欢",
                    modifier =
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(2.dp)
                            .size(14.dp),
                    tint = Color(0xFFE53935),
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        // weight(1f) gives the text column all the width left after the thumbnail and spacer.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted single-line title leaves room at the end of the row for the draft
                // badge.
                Text(
                    text = pattern.title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                )
                // DraftBadge receives the pattern's draft flag; what it draws for each value is
                // decided inside that component.
                DraftBadge(pattern.isDraft)
            }
            // 副标题：款式 · 设计师；两者都没有时退回受众，全空显示「—」。
            val authorLine =
                remember(pattern.style, pattern.designer, pattern.audience) {
                    buildList {
                        // Style and designer are trimmed, and blank values are dropped. For
                        // example, style " Cardigan " with no designer gives "Cardigan". Style
                        // "Top" with designer "X" gives "Top · X".
                        pattern.style?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
                        pattern.designer?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
                        // Audience labels are used only when neither style nor designer
                        // contributed text. They are joined with "、", e.g. two audiences become
                        // "label1、label2". If the list is still empty, the joined text is blank
                        // and ifBlank substitutes "—".
                        if (isEmpty()) {
                            pattern.audience.takeIf { it.isNotEmpty() }?.let { add(it.joinToString("、") { a -> a.labelZh() }) }
                        }
                    }.joinToString(" · ").ifBlank { "—" }
                }
            // The subtitle is limited to one line, keeping every row at the same height as the
            // title line.
            Text(
                text = authorLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
    }
}
