/*
 * Renders the yarn tab as a Compose screen driven by YarnListViewModel. It collects the view
 * model's flows, derives the chip rows and grouped list entries from them, and sends each user
 * action back to the view model. Screen-local UI state lives in remembered MutableState objects
 * that are passed into the rows, menus and top-level handlers, which read and write them through
 * small internal helpers. This state covers open menus, dialogs, expanded product groups and the
 * yarn whose images are being edited. Single rows and rows inside product groups share onYarnClick
 * and onYarnLongClick, so selection and the batch menu work the same in both. Dialogs are composed
 * after the Scaffold and show while their controlling state is set.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.platform.LocalPathImage
import com.lorlenor.app.ui.components.CategoryTabRow
import com.lorlenor.app.ui.components.ColorSwatchPickerField
import com.lorlenor.app.ui.components.CreateCategoryDialog
import com.lorlenor.app.ui.components.ListContextAction
import com.lorlenor.app.ui.components.ListItemContextMenu
import com.lorlenor.app.ui.components.RegisterTopBarActions
import com.lorlenor.app.ui.components.RegisterTopBarOverflowMenu
import com.lorlenor.app.ui.components.ThumbnailEditDialog
import com.lorlenor.app.ui.components.TopBarMenuEntry
import com.lorlenor.app.ui.components.topBarAction
import com.lorlenor.app.ui.util.labelZh
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnSort
import com.lorlenor.shared.domain.model.YarnWeightSpecs
import com.lorlenor.shared.domain.yarn.YarnListEntry
import com.lorlenor.shared.domain.yarn.groupYarnsForList
import org.koin.androidx.compose.koinViewModel

/** The Yarn tab: browse tabs and quick filters, categories, product groups, selection and batch actions. */
@Composable
fun YarnListScreen(
    navController: NavHostController,
    viewModel: YarnListViewModel = koinViewModel(),
) {
    // These three stay as State objects instead of delegated values because the click handlers
    // receive the State itself and read .value when the tap happens, not when the row was
    // composed.
    val yarnsState = viewModel.yarns.collectAsStateWithLifecycle()
    val selectionModeState = viewModel.selectionMode.collectAsStateWithLifecycle()
    val selectedIdsState = viewModel.selectedIds.collectAsStateWithLifecycle()
    val filter by viewModel.filter.collectAsStateWithLifecycle()
    val browseTab by viewModel.browseTab.collectAsStateWithLifecycle()
    val categories by viewModel.categories.collectAsStateWithLifecycle()
    val membership by viewModel.membership.collectAsStateWithLifecycle()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsStateWithLifecycle()
    val showSoldOnly by viewModel.showSoldOnly.collectAsStateWithLifecycle()
    val statusHint by viewModel.statusHint.collectAsStateWithLifecycle()
    val snackbarText by viewModel.snackbar.collectAsStateWithLifecycle()
    val librarySummary by viewModel.librarySummary.collectAsStateWithLifecycle()
    val storageLocations by viewModel.storageLocations.collectAsStateWithLifecycle()
    val brandOptions by viewModel.brandOptions.collectAsStateWithLifecycle()
    val colorFamilyOptions by viewModel.colorFamilyOptions.collectAsStateWithLifecycle()
    val thicknessOptions by viewModel.thicknessOptions.collectAsStateWithLifecycle()
    val fiberOptions by viewModel.fiberOptions.collectAsStateWithLifecycle()
    val channelOptions by viewModel.channelOptions.collectAsStateWithLifecycle()

    // Remembered per composition, so they reset when the screen leaves composition. menuForId
    // holds the id of the one yarn whose context menu is open, createCategoryForItemId the single
    // yarn a new category goes to, and expandedGroupKeys the keys of opened product groups.
    val showBatchMenu = remember { mutableStateOf(false) }
    val menuForId = remember { mutableStateOf<String?>(null) }
    val usageReportYarnId = remember { mutableStateOf<String?>(null) }
    val createCategoryForItemId = remember { mutableStateOf<String?>(null) }
    val showCreateCategory = remember { mutableStateOf(false) }
    val expandedGroupKeys = remember { mutableStateOf(emptySet<String>()) }
    var showSearch by remember { mutableStateOf(false) }
    var showSortMenu by remember { mutableStateOf(false) }
    var thumbnailYarnId by remember { mutableStateOf<String?>(null) }
    val snackbarHost = remember { SnackbarHostState() }

    // Keyed on the text, so each new message starts a fresh effect and cancels the previous one.
    // clearSnackbar runs only after showSnackbar returns, which happens when the snackbar is
    // dismissed or times out.
    LaunchedEffect(snackbarText) {
        snackbarText?.let {
            snackbarHost.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    RegisterTopBarActions(
        listOf(
            topBarAction(Icons.Outlined.Search, "搜索") {
                // The view model is told first, so the search dialog reads draftFilter only after
                // openSearchDraft has run.
                viewModel.openSearchDraft()
                showSearch = true
            },
            topBarAction(Icons.Outlined.Add, "添加毛线") { navController.navigate(Routes.yarnEdit()) },
        ),
    )
    // The labels are rebuilt on each recomposition, so the multi-select and sold entries always
    // name the opposite of the current mode.
    RegisterTopBarOverflowMenu(
        listOf(
            TopBarMenuEntry("扫码查找") { navController.navigate(Routes.SCAN) },
            TopBarMenuEntry(if (selectionModeState.value) "退出多选" else "多选") {
                // Reads selectionModeState at tap time, so the toggle flips the mode as it is at
                // that moment.
                viewModel.setSelectionMode(!selectionModeState.value)
            },
            TopBarMenuEntry("导出条码图片") { viewModel.exportSelectedBarcodeImages() },
            TopBarMenuEntry(if (showSoldOnly) "显示在库" else "显示已售") { viewModel.setShowSoldOnly(!showSoldOnly) },
            TopBarMenuEntry("库存汇总") { viewModel.openLibrarySummary() },
        ),
    )

    // Every browse tab except All turns its option list into chips. Text options match the active
    // filter ignoring case, so a filter of "abc" marks the option "ABC" as selected. Tapping a
    // chip passes that option to the matching view model setter.
    val browseOptions: List<YarnBrowseOption> = when (browseTab) {
        YarnBrowseTab.All -> emptyList()
        YarnBrowseTab.Location -> storageLocations.map {
            YarnBrowseOption(it, filter.storageLocation.equals(it, ignoreCase = true)) { viewModel.setStorageLocation(it) }
        }
        YarnBrowseTab.Brand -> brandOptions.map {
            YarnBrowseOption(it, filter.brand.equals(it, ignoreCase = true)) { viewModel.setBrandFilter(it) }
        }
        // Colour families are matched by their numeric order, not by label, because the filter
        // stores the order value.
        YarnBrowseTab.ColorFamily -> colorFamilyOptions.map { (order, label) ->
            YarnBrowseOption(label, filter.colorFamilyOrder == order) { viewModel.setColorFamilyFilter(order) }
        }
        YarnBrowseTab.Thickness -> thicknessOptions.map {
            // Thickness options compare YarnWeight values directly; the chip shows the weight's
            // labelZh text.
            YarnBrowseOption(it.labelZh(), filter.weight == it) { viewModel.setThicknessFilter(it) }
        }
        YarnBrowseTab.Fiber -> fiberOptions.map {
            YarnBrowseOption(it, filter.fiberType.equals(it, ignoreCase = true)) { viewModel.setFiberFilter(it) }
        }
        YarnBrowseTab.Channel -> channelOptions.map {
            YarnBrowseOption(it, filter.purchaseChannel.equals(it, ignoreCase = true)) { viewModel.setChannelFilter(it) }
        }
    }

    // WindowInsets(0) keeps the Scaffold from adding system-bar insets of its own. The padding it
    // hands to the content is still applied to the column.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHost) },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The top chip row switches browse tabs. The All tab shows category tabs in place of
            // the second chip row.
            ChipRow(YarnBrowseTab.entries.map { tab -> YarnBrowseOption(tab.label, tab == browseTab) { viewModel.selectBrowseTab(tab) } })
            if (browseTab == YarnBrowseTab.All) {
                CategoryTabRow(
                    categories = categories,
                    selectedCategoryId = selectedCategoryId,
                    onSelectAll = { viewModel.setCategory(null) },
                    onSelectCategory = { viewModel.setCategory(it.id) },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            } else {
                ChipRow(browseOptions)
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The hint takes all leftover width, which pushes the sort button to the row's
                // end.
                Text(
                    statusHint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                Box {
                    // A null sort shows the default-order label through the nullable displayName
                    // extension.
                    TextButton(onClick = { showSortMenu = true }) { Text("排序：${filter.sort.displayName}") }
                    DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                        YarnSort.entries.forEach { sort ->
                            DropdownMenuItem(
                                text = { Text(sort.displayName) },
                                onClick = {
                                    viewModel.setSort(sort)
                                    showSortMenu = false
                                },
                            )
                        }
                    }
                }
            }
            // The selection bar appears only in selection mode. Its count is the number of
            // selected ids, whether or not those yarns are visible.
            if (selectionModeState.value) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("已选 ${selectedIdsState.value.size} 项", modifier = Modifier.weight(1f))
                    Box {
                        TextButton(onClick = { showBatchMenu.value = true }) { Text("批量操作") }
                        // The create-category callback clears createCategoryForItemId before
                        // opening the dialog. The dialog's confirm handler then assigns the new
                        // category to the whole selection instead of to one yarn.
                        BatchMenu(viewModel, showBatchMenu, selectedIdsState.value, categories.map { it.id to it.name }) {
                            createCategoryForItemId.value = null
                            setShowCreateCategory(showCreateCategory, true)
                        }
                    }
                    TextButton(onClick = { viewModel.clearSelection() }) { Text("取消") }
                }
            }
            // Entries are rebuilt on every recomposition from the current yarns and expanded keys.
            // keepOrder is true exactly when a sort is chosen.
            val entries = groupYarnsForList(yarnsState.value, expandedKeysOf(expandedGroupKeys), keepOrder = filter.sort != null)
            // The message depends only on the sold toggle, so a filter that matches nothing shows
            // the same text as an empty stash.
            if (entries.isEmpty()) {
                Text(
                    if (showSoldOnly) "暂无已售毛线" else "还没有毛线，点右上角 + 添加",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Item keys come from each entry's key. LazyColumn requires them to be unique across
            // single rows and groups, and it fails on a duplicate key.
            LazyColumn(Modifier.fillMaxSize()) {
                items(entries, key = { it.key }) { entry ->
                    when (entry) {
                        is YarnListEntry.Single -> YarnListRow(
                            yarn = entry.yarn,
                            selectionMode = selectionModeState.value,
                            selected = entry.yarn.id in selectedIdsState.value,
                            onClick = { onYarnClick(viewModel, navController, selectionModeState, yarnsState, entry.yarn.id) },
                            onLongClick = { onYarnLongClick(selectedIdsState, showBatchMenu, menuForId, entry.yarn.id) },
                            menu = {
                                YarnItemMenu(
                                    yarn = entry.yarn,
                                    viewModel = viewModel,
                                    menuForId = menuForId,
                                    categories = categories.map { it.id to it.name },
                                    memberOf = membership[entry.yarn.id].orEmpty(),
                                    onThumbnails = { thumbnailYarnId = it },
                                    usageReportYarnId = usageReportYarnId,
                                    createCategoryForItemId = createCategoryForItemId,
                                    showCreateCategory = showCreateCategory,
                                )
                            },
                        )
                        is YarnListEntry.ProductGroup -> Column {
                            val group = entry.group
                            // The header shows name, brand, thickness, colour count, and an up or
                            // down arrow for the expanded state. Long-pressing it acts as a long
                            // press on the group's first yarn, so group.yarns must not be empty or
                            // first() throws.
                            Text(
                                "${group.nameLabel} · ${group.brandLabel} · ${group.thicknessLabel}（${group.yarns.size} 色）${if (entry.expanded) " ▲" else " ▼"}",
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .combinedClickable(
                                        onClick = {
                                            if (!isSelectionMode(selectionModeState)) {
                                                // Toggles the group key by building a new set, so
                                                // the state sees a new value and recomposes. In
                                                // selection mode a header tap is ignored.
                                                setExpandedGroupKeys(
                                                    expandedGroupKeys,
                                                    if (entry.expanded) expandedKeysOf(expandedGroupKeys) - group.key
                                                    else expandedKeysOf(expandedGroupKeys) + group.key,
                                                )
                                            }
                                        },
                                        onLongClick = {
                                            onYarnLongClick(selectedIdsState, showBatchMenu, menuForId, group.yarns.first().id)
                                        },
                                    )
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            )
                            // Rows of an expanded group are indented 16 dp and get the same click,
                            // long-press and menu wiring as single rows.
                            if (entry.expanded) {
                                group.yarns.forEach { yarn ->
                                    YarnListRow(
                                        yarn = yarn,
                                        selectionMode = selectionModeState.value,
                                        selected = yarn.id in selectedIdsState.value,
                                        onClick = { onYarnClick(viewModel, navController, selectionModeState, yarnsState, yarn.id) },
                                        onLongClick = { onYarnLongClick(selectedIdsState, showBatchMenu, menuForId, yarn.id) },
                                        modifier = Modifier.padding(start = 16.dp),
                                        menu = {
                                            YarnItemMenu(
                                                yarn = yarn,
                                                viewModel = viewModel,
                                                menuForId = menuForId,
                                                categories = categories.map { it.id to it.name },
                                                memberOf = membership[yarn.id].orEmpty(),
                                                onThumbnails = { thumbnailYarnId = it },
                                                usageReportYarnId = usageReportYarnId,
                                                createCategoryForItemId = createCategoryForItemId,
                                                showCreateCategory = showCreateCategory,
                                            )
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Each dialog below is composed outside the Scaffold and shows only while its controlling
    // state is set.
    if (showSearch) {
        YarnSearchDialog(viewModel, fiberOptions) { showSearch = false }
    }
    if (showCreateCategory.value) {
        CreateCategoryDialog(
            onDismiss = { setShowCreateCategory(showCreateCategory, false) },
            onConfirm = { name ->
                val itemId = createCategoryForItemId.value
                if (itemId != null) {
                    // A non-null item id was set from one yarn's context menu, so the category
                    // goes to that yarn only. Otherwise it goes to every currently selected id.
                    viewModel.createCategoryAndAssign(name, itemId)
                } else {
                    viewModel.createCategoryAndAssignMany(name, selectedIdsState.value)
                }
                setShowCreateCategory(showCreateCategory, false)
            },
        )
    }
    // Shown while librarySummary is non-null. Dismissing asks the view model to clear it.
    librarySummary?.let { YarnLibrarySummaryDialog(it, onDismiss = viewModel::dismissLibrarySummary) }
    // The name is looked up in the current list and is empty if no yarn there has the id.
    usageReportYarnId.value?.let { id ->
        YarnUsageReportDialog(
            yarnId = id,
            yarnName = yarnsState.value.firstOrNull { it.id == id }?.name.orEmpty(),
            onDismiss = { usageReportYarnId.value = null },
            onOpenProject = {
                usageReportYarnId.value = null
                navController.navigate(Routes.projectDetail(it))
            },
        )
    }
    // If no yarn in the current list has the id, the id is cleared during composition and no
    // dialog is shown.
    thumbnailYarnId?.let { id ->
        val yarn = yarnsState.value.firstOrNull { it.id == id }
        if (yarn == null) {
            thumbnailYarnId = null
        } else {
            // The first image path is shown as the cover. Choosing a cover passes the chosen path
            // to setThumbnail.
            ThumbnailEditDialog(
                title = "${yarn.name} 的图片",
                imagePaths = yarn.imagePaths,
                coverPath = yarn.imagePaths.firstOrNull(),
                onAddUris = { viewModel.addThumbnailImages(id, it) },
                onRemove = { viewModel.removeThumbnailImage(id, it) },
                onSetCover = { viewModel.setThumbnail(id, it) },
                onDismiss = { thumbnailYarnId = null },
            )
        }
    }
}

@Composable
private fun ChipRow(options: List<YarnBrowseOption>) {
    // Scrolls sideways so long option lists stay on one line. An empty list renders an empty row.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            FilterChip(selected = option.selected, onClick = option.onClick, label = { Text(option.label) })
        }
    }
}

/**
 * Draws one yarn row: an optional checkbox, the first image as a 48 dp cropped thumbnail, the name
 * with a heart for liked yarns, and a detail line. The menu slot is drawn in the outer Box after
 * the row, so its dropdown is anchored to the row.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun YarnListRow(
    yarn: Yarn,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    menu: @Composable BoxScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The checkbox forwards to onClick, which toggles selection in selection mode, so
            // ticking the box and tapping the row do the same thing.
            if (selectionMode) Checkbox(checked = selected, onCheckedChange = { onClick() })
            yarn.imagePaths.firstOrNull()?.let { path ->
                LocalPathImage(path, Modifier.size(48.dp), contentDescription = null, contentScale = ContentScale.Crop)
            }
            Column(Modifier.weight(1f)) {
                Text(yarn.name + if (yarn.liked) " ♥" else "", style = MaterialTheme.typography.bodyLarge)
                // Blank colour names and brands are dropped. Remaining grams are truncated to
                // whole grams, so 37.8 shows as 37 g. The parts are joined with a middle dot.
                Text(
                    listOfNotNull(
                        yarn.colorName.takeIf { it.isNotBlank() },
                        yarn.brand?.takeIf { it.isNotBlank() },
                        yarn.weight.labelZh(),
                        yarn.remainingGrams?.let { "剩 ${it.toInt()} g" },
                        if (yarn.isDraft) "草稿" else null,
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        menu()
    }
}

@Composable
private fun BoxScope.YarnItemMenu(
    yarn: Yarn,
    viewModel: YarnListViewModel,
    menuForId: MutableState<String?>,
    categories: List<Pair<String, String>>,
    memberOf: Set<String>,
    onThumbnails: (String) -> Unit,
    usageReportYarnId: MutableState<String?>,
    createCategoryForItemId: MutableState<String?>,
    showCreateCategory: MutableState<Boolean>,
) {
    // Open only for the yarn whose id is in menuForId, so at most one row menu is open at a time.
    ListItemContextMenu(
        expanded = menuForId.value == yarn.id,
        onDismiss = { setMenuForId(menuForId, null) },
        actions = listOf(
            ListContextAction(if (yarn.liked) "取消喜欢" else "喜欢") { viewModel.toggleLiked(yarn.id) },
            ListContextAction("图片") { onThumbnails(yarn.id) },
            ListContextAction("用到这团线的项目") { setUsageReportYarnId(usageReportYarnId, yarn.id) },
            ListContextAction(
                "分类",
                children = categories.map { (id, name) ->
                    val isIn = id in memberOf
                    // Each category entry is checked when the yarn belongs to it. isIn passes the
                    // membership as it was when the menu was built.
                    ListContextAction(name, checked = isIn) { viewModel.toggleCategoryMembership(yarn.id, id, isIn) }
                } + ListContextAction("新建分类…") {
                    // The target yarn is set before the dialog opens, so confirming assigns the
                    // new category to this yarn only.
                    setCreateCategoryForItemId(createCategoryForItemId, yarn.id)
                    setShowCreateCategory(showCreateCategory, true)
                },
            ),
            ListContextAction("删除", destructive = true) { viewModel.delete(yarn.id) },
        ),
    )
}

@Composable
private fun BatchMenu(
    viewModel: YarnListViewModel,
    showBatchMenu: MutableState<Boolean>,
    selectedIds: Set<String>,
    categories: List<Pair<String, String>>,
    onCreateCategory: () -> Unit,
) {
    // Sold, unsold and delete clear the selection after acting; export and the category entries
    // keep it.
    val close = { showBatchMenu.value = false }
    DropdownMenu(expanded = showBatchMenu.value, onDismissRequest = close) {
        DropdownMenuItem(text = { Text("标记已售") }, onClick = { viewModel.markSold(selectedIds); viewModel.clearSelection(); close() })
        DropdownMenuItem(text = { Text("恢复在库") }, onClick = { viewModel.markUnsold(selectedIds); viewModel.clearSelection(); close() })
        DropdownMenuItem(text = { Text("导出条码图片") }, onClick = { viewModel.exportSelectedBarcodeImages(); close() })
        // The batch category entries always pass false as the membership flag, which is the value
        // the single-yarn toggle uses for a yarn not yet in the category.
        categories.forEach { (id, name) ->
            DropdownMenuItem(
                text = { Text("加入「$name」") },
                onClick = { viewModel.toggleCategoryMembershipMany(selectedIds, id, false); close() },
            )
        }
        // onCreateCategory comes from the screen, which clears the single-item target and opens
        // the create dialog.
        DropdownMenuItem(text = { Text("新建分类并加入…") }, onClick = { onCreateCategory(); close() })
        DropdownMenuItem(text = { Text("删除") }, onClick = { viewModel.deleteMany(selectedIds); viewModel.clearSelection(); close() })
    }
}

/** The advanced search: colour, fiber, thickness by weight class or Nm. */
@Composable
private fun YarnSearchDialog(viewModel: YarnListViewModel, fiberOptions: List<String>, onDismiss: () -> Unit) {
    // Edits go to the view model's draft filter. The search button calls applySearch, the clear
    // button calls clearSearch, and both close the dialog; dismissing any other way leaves the
    // draft as it is.
    val draft by viewModel.draftFilter.collectAsStateWithLifecycle()
    // nmText is kept locally so partial input such as "2." stays as typed. It is seeded once from
    // the draft, so 12.0 shows as "12", and it does not follow later changes to the draft.
    var nmText by remember { mutableStateOf(draft.nmValue?.let { YarnWeightSpecs.formatNm(it) }.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("搜索毛线") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the colour name is used: no hex is passed, and clearing sends null.
                ColorSwatchPickerField(
                    selectedName = draft.colorName.ifBlank { null },
                    selectedHex = null,
                    onSelect = { viewModel.setDraftColor(it.nameZh) },
                    onClear = { viewModel.setDraftColor(null) },
                )
                Text("成分", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the selected fiber clears it and tapping another one replaces it, so
                    // at most one fiber is chosen.
                    fiberOptions.forEach { type ->
                        FilterChip(
                            selected = draft.fiberType == type,
                            onClick = { viewModel.setDraftFiber(if (draft.fiberType == type) null else type) },
                            label = { Text(type) },
                        )
                    }
                }
                Text("粗细", style = MaterialTheme.typography.labelLarge)
                ThicknessModeChips(draft.thicknessMode, viewModel::setDraftThicknessMode)
                // Weight mode shows weight-class chips; any other mode shows the Nm text field.
                if (draft.thicknessMode == ThicknessMode.Weight) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        YarnWeightSpecs.selectableWeights.forEach { w ->
                            FilterChip(
                                selected = draft.weight == w,
                                onClick = { viewModel.setDraftWeight(if (draft.weight == w) null else w) },
                                label = { Text(w.labelZh()) },
                            )
                        }
                    }
                } else {
                    // The raw text goes to setDraftNm on every keystroke, so the view model
                    // receives unparsed input.
                    OutlinedTextField(
                        value = nmText,
                        onValueChange = {
                            nmText = it
                            viewModel.setDraftNm(it)
                        },
                        label = { Text("Nm") },
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.applySearch()
                onDismiss()
            }) { Text("搜索") }
        },
        dismissButton = {
            TextButton(onClick = {
                viewModel.clearSearch()
                onDismiss()
            }) { Text("清除") }
        },
    )
}

/** In selection mode a tap toggles the yarn; otherwise it opens the detail, warmed from the list. */
internal fun onYarnClick(
    viewModel: YarnListViewModel,
    navController: NavHostController,
    selectionMode: State<Boolean>,
    yarns: State<List<Yarn>>,
    yarnId: String,
) {
    // In selection mode a tap only toggles the yarn and never navigates.
    if (selectionMode.value) {
        viewModel.toggleSelected(yarnId)
        return
    }
    // The list is read at tap time. If the id is not in it, nothing is cached and navigation still
    // happens.
    yarns.value.firstOrNull { it.id == yarnId }?.let(YarnDetailWarmCache::put)
    navController.navigate(Routes.yarnDetail(yarnId))
}

/** With a selection, a long press opens the batch menu; without one, the yarn's own menu. */
internal fun onYarnLongClick(
    selectedIds: State<Set<String>>,
    showBatchMenu: MutableState<Boolean>,
    menuForId: MutableState<String?>,
    yarnId: String,
) {
    // Checks for a non-empty selection, not for selection mode. With selection mode on but nothing
    // selected, a long press opens the yarn's own menu instead of the batch menu.
    if (selectedIds.value.isNotEmpty()) showBatchMenu.value = true else menuForId.value = yarnId
}

/**
 * These helpers only read or write the state object passed in. Each write makes the screen
 * recompose wherever that state is read.
 */
internal fun setMenuForId(menuForId: MutableState<String?>, id: String?) {
    menuForId.value = id
}

internal fun setUsageReportYarnId(usageReportYarnId: MutableState<String?>, id: String) {
    usageReportYarnId.value = id
}

internal fun setCreateCategoryForItemId(createCategoryForItemId: MutableState<String?>, id: String) {
    createCategoryForItemId.value = id
}

internal fun setShowCreateCategory(showCreateCategory: MutableState<Boolean>, show: Boolean) {
    showCreateCategory.value = show
}

internal fun isSelectionMode(selectionMode: State<Boolean>): Boolean = selectionMode.value

/**
 * Returns the current set. Callers build new sets from it instead of changing it, because the
 * state only notices a new value.
 */
internal fun expandedKeysOf(expandedGroupKeys: MutableState<Set<String>>): Set<String> = expandedGroupKeys.value

internal fun setExpandedGroupKeys(expandedGroupKeys: MutableState<Set<String>>, keys: Set<String>) {
    expandedGroupKeys.value = keys
}
