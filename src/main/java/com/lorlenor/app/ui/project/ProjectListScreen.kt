/*
 * Renders the project list screen: a scrollable strip of browse tabs and user categories, an
 * optional facet panel, and a lazy list of project rows, each with its own long-press context
 * menu. Every list, filter and option comes from ProjectListViewModel flows, and every tab, facet,
 * menu or dialog action calls back into that view model. The screen itself keeps only transient UI
 * state: which row's menu is open, and which project a new category should be assigned to. Top bar
 * entries are registered through the shared top bar helpers, not drawn here.
 */
package com.lorlenor.app.ui.project

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.platform.LocalPathImage
import com.lorlenor.app.ui.components.CreateCategoryDialog
import com.lorlenor.app.ui.components.DraftBadge
import com.lorlenor.app.ui.components.ListContextAction
import com.lorlenor.app.ui.components.ListItemContextMenu
import com.lorlenor.app.ui.components.TopBarMenuEntry
import com.lorlenor.app.ui.components.RegisterTopBarActions
import com.lorlenor.app.ui.components.RegisterTopBarOverflowMenu
import com.lorlenor.app.ui.components.topBarAction
import com.lorlenor.app.ui.yarn.YarnBrowseFacetPanel
import com.lorlenor.app.ui.yarn.YarnBrowseOption
import com.lorlenor.app.ui.yarn.YarnBrowseTopTab
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectStatus
import org.koin.compose.viewmodel.koinViewModel

/**
 * Sizes shared by ProjectListItem rows and the LazyColumn spacing, so row height and gaps stay
 * consistent across the list.
 */
private val ProjectListThumbSize = 40.dp
private val ProjectListRowHPadding = 12.dp
private val ProjectListRowVPadding = 10.dp
private val ProjectListItemSpacing = 8.dp

@Composable
fun ProjectListScreen(
    navController: NavHostController,
    viewModel: ProjectListViewModel = koinViewModel(),
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen's lifecycle is below STARTED and resumes with the latest value.
    val projects by viewModel.projects.collectAsStateWithLifecycle()
    val photosByProject by viewModel.photosByProject.collectAsStateWithLifecycle()
    val categories by viewModel.categories.collectAsStateWithLifecycle()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsStateWithLifecycle()
    val membership by viewModel.membership.collectAsStateWithLifecycle()
    val browseTab by viewModel.browseTab.collectAsStateWithLifecycle()
    val progressBucket by viewModel.progressBucket.collectAsStateWithLifecycle()
    val audienceFilter by viewModel.audienceFilter.collectAsStateWithLifecycle()
    val colorTagFilter by viewModel.colorTagFilter.collectAsStateWithLifecycle()
    val styleFilter by viewModel.styleFilter.collectAsStateWithLifecycle()
    val styleOptions by viewModel.styleOptions.collectAsStateWithLifecycle()
    val colorTagOptions by viewModel.colorTagOptions.collectAsStateWithLifecycle()
    val librarySummary by viewModel.librarySummary.collectAsStateWithLifecycle()
    // Holds the id of the single project whose context menu is expanded; null means no menu is
    // open, and opening one row's menu replaces any other.
    var menuForId by remember { mutableStateOf<String?>(null) }
    // Carries the project id from the context menu into the create-category dialog, because the
    // menu is closed before the dialog opens.
    var createCategoryForItemId by remember { mutableStateOf<String?>(null) }
    var showCreateCategory by remember { mutableStateOf(false) }

    // Status entries pass a ProjectStatus to setStatus, and the last one passes null to drop the
    // status filter; dividerBefore splits the entries into status, sort and summary groups.
    RegisterTopBarOverflowMenu(
        listOf(
            TopBarMenuEntry("列出进行中项目") { viewModel.setStatus(ProjectStatus.Active) },
            TopBarMenuEntry("列出烂尾项目") { viewModel.setStatus(ProjectStatus.Frogged) },
            TopBarMenuEntry("列出搁置项目") { viewModel.setStatus(ProjectStatus.OnHold) },
            TopBarMenuEntry("列出已完成项目") { viewModel.setStatus(ProjectStatus.Completed) },
            TopBarMenuEntry("显示全部项目") { viewModel.setStatus(null) },
            TopBarMenuEntry("按照进度排列", dividerBefore = true) { viewModel.setSort(ProjectSortMode.Progress) },
            TopBarMenuEntry("按照满意度排列") { viewModel.setSort(ProjectSortMode.Satisfaction) },
            TopBarMenuEntry("按照所花时间排列") { viewModel.setSort(ProjectSortMode.TimeSpent) },
            TopBarMenuEntry("默认（最近更新）") { viewModel.setSort(ProjectSortMode.UpdatedAt) },
            TopBarMenuEntry("项目小结", dividerBefore = true) { viewModel.openLibrarySummary() },
        ),
    )
    // The add action navigates to the project creation route; this is the same entry point the
    // empty-list hint points to.
    RegisterTopBarActions(
        listOf(
            topBarAction(Icons.Outlined.Add, "创建项目") { navController.navigate(Routes.projectCreate()) },
        ),
    )

    // Zero content insets mean the padding lambda carries no system bar insets, only what the
    // Scaffold's own slots need.
    Scaffold(contentWindowInsets = WindowInsets(0, 0, 0, 0)) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // Tabs scroll sideways so any number of categories fits; browse tabs come first, then
            // the categories after an optional separator.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Browse tabs only appear selected while no category is chosen.
                ProjectBrowseTab.entries.forEach { tab ->
                    YarnBrowseTopTab(
                        label = tab.label,
                        selected = selectedCategoryId == null && browseTab == tab,
                        onClick = { viewModel.selectBrowseTab(tab) },
                    )
                }
                // The thin vertical separator is drawn only when at least one category exists, so
                // the strip never ends with a stray divider.
                if (categories.isNotEmpty()) {
                    Box(
                        Modifier
                            .padding(horizontal = 4.dp)
                            .width(1.dp)
                            .height(16.dp)
                            .background(MaterialTheme.colorScheme.outlineVariant),
                    )
                }
                // A category tab is selected by id match alone, which is why browse tabs are
                // checked against selectedCategoryId being null.
                categories.forEach { category ->
                    YarnBrowseTopTab(
                        label = category.name,
                        selected = selectedCategoryId == category.id,
                        onClick = { viewModel.setCategory(category.id) },
                    )
                }
            }
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // The facet panel appears only for a browse tab with sub-options and only while no
            // category is chosen; picking a category hides it.
            if (selectedCategoryId == null && browseTab != ProjectBrowseTab.All) {
                val options = when (browseTab) {
                    // Progress options come from the fixed ProjectProgressBucket entries, whereas
                    // color and style options come from view model lists that can be empty.
                    ProjectBrowseTab.Progress -> ProjectProgressBucket.entries.map { bucket ->
                        YarnBrowseOption(
                            label = bucket.label,
                            selected = progressBucket == bucket,
                            onClick = { viewModel.setProgressBucket(bucket) },
                        )
                    }
                    ProjectBrowseTab.Audience -> PatternAudience.entries.map { audience ->
                        YarnBrowseOption(
                            label = audience.labelZh(),
                            selected = audienceFilter == audience,
                            onClick = { viewModel.setAudienceFilter(audience) },
                        )
                    }
                    // Matching ignores case, so a color filter of "Red" still marks the option
                    // "red" as selected.
                    ProjectBrowseTab.ColorFamily -> colorTagOptions.map { tag ->
                        YarnBrowseOption(
                            label = tag,
                            selected = colorTagFilter.equals(tag, ignoreCase = true),
                            onClick = { viewModel.setColorTagFilter(tag) },
                        )
                    }
                    ProjectBrowseTab.Style -> styleOptions.map { style ->
                        YarnBrowseOption(
                            label = style,
                            selected = styleFilter.equals(style, ignoreCase = true),
                            onClick = { viewModel.setStyleFilter(style) },
                        )
                    }
                    // This branch exists only to make the when exhaustive; the enclosing if
                    // already excludes the All tab.
                    ProjectBrowseTab.All -> emptyList()
                }
                // When the option list is empty the panel shows the empty label, which embeds the
                // current tab's label.
                YarnBrowseFacetPanel(
                    options = options,
                    emptyLabel = "暂无${browseTab.label}",
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // The hint is shown whenever the collected projects list is empty, so it also appears
            // when the active filters match nothing.
            if (projects.isEmpty()) {
                Text(
                    "暂无项目，点标题栏右上角创建",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(ProjectListItemSpacing),
                ) {
                    // Keys use the project id so row state follows a project when sorting or
                    // filtering reorders the list; LazyColumn requires the keys to be unique.
                    items(
                        projects.size,
                        key = { projects[it].id },
                        contentType = { "project" },
                    ) { i ->
                        val p = projects[i]
                        // The Box wraps the row and its context menu together so the menu is
                        // anchored to that row.
                        Box {
                            // Only the first photo path for the project is used as the thumbnail;
                            // a missing entry or an empty list yields null and the placeholder.
                            ProjectListItem(
                                project = p,
                                photoPath = photosByProject[p.id]?.firstOrNull(),
                                onClick = { navController.navigate(Routes.projectDetail(p.id)) },
                                onLongClick = { menuForId = p.id },
                                onOpenPattern = p.patternId?.let { patternId ->
                                    { navController.navigate(Routes.patternDetail(patternId)) }
                                },
                            )
                            // Projects without a membership entry get an empty collection, so
                            // every category shows as unchecked.
                            val inCategories = membership[p.id].orEmpty()
                            ListItemContextMenu(
                                expanded = menuForId == p.id,
                                onDismiss = { menuForId = null },
                                actions = listOfNotNull(
                                    ListContextAction("打开项目", onClick = OpenProjectDetailFromMenu(p, navController)),
                                    p.patternId?.let {
                                        ListContextAction("打开图解", onClick = OpenPatternOfProject(p, navController))
                                    },
                                    ListContextAction(
                                        "加入分类",
                                        children = categories.map { category ->
                                            val inCat = category.id in inCategories
                                            // Each category entry reports the current membership
                                            // in its checked flag and passes that same flag to the
                                            // toggle, so the action knows whether to add or
                                            // remove.
                                            ListContextAction(
                                                category.name,
                                                checked = inCat,
                                                onClick = ToggleCategoryMembership(viewModel, p, category, inCat),
                                            )
                                        } + ListContextAction("新建分类…") {
                                            // Records the target project, closes the menu, then
                                            // raises the dialog flag, so the dialog opens with the
                                            // project id already stored.
                                            createCategoryForItemId = p.id
                                            menuForId = null
                                            showCreateCategory = true
                                        },
                                    ),
                                    ListContextAction("删除", destructive = true, onClick = DeleteProject(viewModel, p)),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
    // The summary dialog is shown whenever librarySummary is non-null and is dismissed through the
    // view model, not through local state.
    librarySummary?.let { summary ->
        ProjectLibrarySummaryDialog(
            summary = summary,
            onDismiss = viewModel::dismissLibrarySummary,
        )
    }
    if (showCreateCategory) {
        // Both exits clear createCategoryForItemId so a later dialog cannot assign to a stale
        // project; confirm passes the id, which may be null, along with the entered name.
        CreateCategoryDialog(
            onDismiss = {
                showCreateCategory = false
                createCategoryForItemId = null
            },
            onConfirm = { name ->
                viewModel.createCategoryAndAssign(name, createCategoryForItemId)
                showCreateCategory = false
                createCategoryForItemId = null
            },
        )
    }
}

@Composable
private fun ProjectListItem(
    project: Project,
    photoPath: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onOpenPattern: (() -> Unit)? = null,
) {
    // A null progress becomes 0, then the value is clamped, so 130 shows as 100 and -5 shows as 0.
    val pct = (project.progressPercent ?: 0).coerceIn(0, 100)
    // Clickable comes before padding, so the whole padded row area responds to taps and long
    // presses.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = ProjectListRowHPadding, vertical = ProjectListRowVPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed square with rounded clipping; the surfaceVariant background stays visible behind
        // the placeholder text when there is no photo.
        Box(
            Modifier
                .size(ProjectListThumbSize)
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (photoPath != null) {
                // Crop scaling fills the square and trims the overflow, so photos of any aspect
                // ratio keep the same thumbnail size.
                LocalPathImage(photoPath, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text("项", style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column all width left after the thumbnail and the optional
        // pattern button, keeping the button at the row's end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes its own weighted width and a single line, so a long name is cut
                // short rather than pushing the draft badge off the row.
                Text(
                    project.name,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                )
                DraftBadge(project.isDraft)
            }
            // Combines the status label with the clamped percentage; for example a progress of 45
            // renders as the status label followed by "45%".
            Text(
                "${project.status.labelZh()} · 进度 $pct%",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        // The button is present only when a pattern callback was supplied, so rows without a
        // pattern have nothing at the trailing edge.
        if (onOpenPattern != null) {
            IconButton(
                onClick = onOpenPattern,
                modifier = Modifier.size(40.dp),
            ) {
                OpenPatternIcon()
            }
        }
    }
}
