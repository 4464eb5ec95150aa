/*
 * Builds the state for a project list screen by joining the filter choices, held in
 * MutableStateFlows, with the project, pattern and category streams from the repositories. The
 * result is one filtered and sorted list, plus the style and color tag choices the filters can
 * offer. Setter methods change the filter flows and the derived flows then recompute. Category
 * edits and deletes run in viewModelScope through the repositories. A library summary is built
 * only when asked for and is held until it is dismissed.
 */
package com.lorlenor.app.ui.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.CategoryKind
import com.lorlenor.shared.domain.model.ItemCategory
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.PatternFilter
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectBookmarkStore
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.repository.CategoryRepository
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.service.ProjectLibrarySummary
import com.lorlenor.shared.domain.service.ProjectLibrarySummaryBuilder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Project list state: status, sort, category and browse filters. [photosByProject] feeds the
 * photo previews on each row.
 */
class ProjectListViewModel(
    private val projectRepo: ProjectRepository,
    private val categoryRepo: CategoryRepository,
    private val patternRepo: PatternRepository,
    bookmarkStore: ProjectBookmarkStore,
) : ViewModel() {

    /**
     * Whatever value this holds, null included, is passed straight to projectRepo.observeAll by
     * filteredByStatus.
     */
    private val _status = MutableStateFlow<ProjectStatus?>(null)
    val status: StateFlow<ProjectStatus?> = _status.asStateFlow()

    private val _sort = MutableStateFlow(ProjectSortMode.UpdatedAt)
    val sort: StateFlow<ProjectSortMode> = _sort.asStateFlow()

    private val _browseTab = MutableStateFlow(ProjectBrowseTab.All)
    val browseTab: StateFlow<ProjectBrowseTab> = _browseTab.asStateFlow()
    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId.asStateFlow()
    private val _progressBucket = MutableStateFlow<ProjectProgressBucket?>(null)
    val progressBucket: StateFlow<ProjectProgressBucket?> = _progressBucket.asStateFlow()
    private val _audienceFilter = MutableStateFlow<PatternAudience?>(null)
    val audienceFilter: StateFlow<PatternAudience?> = _audienceFilter.asStateFlow()
    private val _colorTagFilter = MutableStateFlow("")
    val colorTagFilter: StateFlow<String> = _colorTagFilter.asStateFlow()
    private val _styleFilter = MutableStateFlow("")
    val styleFilter: StateFlow<String> = _styleFilter.asStateFlow()

    /**
     * Each stateIn here uses WhileSubscribed(5_000), so the upstream stays collected for five
     * seconds after the last collector leaves before it is cancelled.
     */
    val categories: StateFlow<List<ItemCategory>> =
        categoryRepo.observeCategories(CategoryKind.Project)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Maps a project id to the ids of the categories it belongs to, as read by the category filter
     * in projects.
     */
    val membership: StateFlow<Map<String, Set<String>>> =
        categoryRepo.observeMembership(CategoryKind.Project)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Patterns are indexed by id so that each project's patternId can be resolved in constant time
     * by every filter and option list below.
     */
    private val patternsById: StateFlow<Map<String, Pattern>> =
        patternRepo.observeAll(PatternFilter())
            .map { patterns -> patterns.associateBy { it.id } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * flatMapLatest drops the previous repository query each time the status changes, so rows from
     * an old status never mix into the list.
     */
    private val filteredByStatus: StateFlow<List<Project>> = _status
        .flatMapLatest { projectRepo.observeAll(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The initial value here matches the defaults of the five source flows, so the first list is
     * not filtered by browse settings.
     */
    private val browseFilters = combine(
        _browseTab,
        _progressBucket,
        _audienceFilter,
        _colorTagFilter,
        _styleFilter,
    ) { tab, bucket, audience, color, style ->
        ProjectBrowseFilters(
            tab = tab,
            progressBucket = bucket,
            audience = audience,
            colorTag = color,
            style = style,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ProjectBrowseFilters(ProjectBrowseTab.All, null, null, "", ""),
    )

    /**
     * Options come from the status-filtered projects only, so category and browse choices do not
     * narrow them. Values are trimmed and blanks are dropped, but distinct is case-sensitive: "
     * Boho" and "boho" give ["Boho", "boho"].
     */
    val styleOptions: StateFlow<List<String>> = combine(
        filteredByStatus,
        patternsById,
    ) { projects, patterns ->
        projects.mapNotNull { project ->
            project.patternId?.let { patterns[it] }?.style?.trim()?.takeIf { it.isNotEmpty() }
        }.distinct().sorted()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Tags are split on ASCII, full-width and ideographic commas. For example "red，blue, red"
     * gives ["blue", "red"]. A project with no pattern yields [""], which the blank filter
     * removes.
     */
    val colorTagOptions: StateFlow<List<String>> = combine(
        filteredByStatus,
        patternsById,
    ) { projects, patterns ->
        projects.flatMap { project ->
            (project.patternId?.let { patterns[it] }?.colorTags ?: "")
                .split(",", "，", "、")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }.distinct().sorted()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The six inputs are packed into two Triples because the typed combine overloads take at most
     * five flows.
     */
    val projects: StateFlow<List<Project>> =
        combine(
            combine(filteredByStatus, patternsById, _sort) { list, patterns, sort -> Triple(list, patterns, sort) },
            combine(_selectedCategoryId, membership, browseFilters) { catId, mem, browse -> Triple(catId, mem, browse) },
        ) { (list, patterns, sort), (catId, mem, browse) ->
            val narrowed =
                if (catId == null) list
                else list.filter { p -> mem[p.id]?.contains(catId) == true }
            // Browse filters apply only when no category is selected. setCategory and
            // selectBrowseTab already keep the two from being active together.
            val browseFiltered = if (catId == null && browse.tab != ProjectBrowseTab.All) {
                when (browse.tab) {
                    // A null bucket leaves the list unfiltered rather than empty.
                    ProjectBrowseTab.Progress -> browse.progressBucket?.let { bucket ->
                        narrowed.filter { bucket.matches(it.progressPercent) }
                    } ?: narrowed
                    // Projects with no pattern, or whose pattern is missing from patternsById, are
                    // dropped once an audience is chosen.
                    ProjectBrowseTab.Audience -> browse.audience?.let { audience ->
                        narrowed.filter { project ->
                            project.patternId?.let { patterns[it] }?.audience?.contains(audience) == true
                        }
                    } ?: narrowed
                    ProjectBrowseTab.ColorFamily -> {
                        if (browse.colorTag.isBlank()) narrowed
                        else narrowed.filter { project ->
                            val tags = project.patternId?.let { patterns[it] }?.colorTags ?: ""
                            // Each stored tag is trimmed and compared without regard to case. The
                            // filter value was already trimmed in setColorTagFilter.
                            tags.split(",", "，", "、").any { tag ->
                                tag.trim().equals(browse.colorTag, ignoreCase = true)
                            }
                        }
                    }
                    // Style matching trims the pattern's style and ignores case, like the color
                    // tag check, so "boho" matches a stored " Boho ".
                    ProjectBrowseTab.Style -> {
                        if (browse.style.isBlank()) narrowed
                        else narrowed.filter { project ->
                            project.patternId?.let { patterns[it] }?.style?.trim()?.equals(browse.style, ignoreCase = true) == true
                        }
                    }
                    ProjectBrowseTab.All -> narrowed
                }
            } else {
                narrowed
            }
            // All modes sort in descending order. A null progress or rating maps to -1, so it
            // sorts below a real 0. A null time maps to 0L and ties with zero, and the stable sort
            // keeps repository order for ties.
            when (sort) {
                ProjectSortMode.UpdatedAt    -> browseFiltered.sortedByDescending { it.updatedAt }
                ProjectSortMode.Progress     -> browseFiltered.sortedByDescending { it.progressPercent ?: -1 }
                ProjectSortMode.Satisfaction -> browseFiltered.sortedByDescending { it.satisfactionStars ?: -1 }
                ProjectSortMode.TimeSpent    -> browseFiltered.sortedByDescending { it.timeSpentMs ?: 0L }
            }
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Photo paths per project, for the photo-preview thumbnails. */
    val photosByProject: StateFlow<Map<String, List<String>>> =
        projectRepo.observeListPhotos(8)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * A non-null value means the summary should be shown; null means hidden.
     */
    private val _librarySummary = MutableStateFlow<ProjectLibrarySummary?>(null)
    val librarySummary: StateFlow<ProjectLibrarySummary?> = _librarySummary.asStateFlow()

    /**
     * The constructor parameter is kept as a field because delete needs it after construction.
     */
    private val bookmarkStore: ProjectBookmarkStore = bookmarkStore

    /**
     * A new status makes filteredByStatus start a fresh repository query.
     */
    fun setStatus(status: ProjectStatus?) { _status.value = status }
    fun setSort(mode: ProjectSortMode) { _sort.value = mode }
    /**
     * Resetting everything means a filter from one tab never carries over invisibly to another.
     */
    fun selectBrowseTab(tab: ProjectBrowseTab) {
        _browseTab.value = tab
        // Switching tabs clears the category and every other browse filter.
        _selectedCategoryId.value = null
        _progressBucket.value = null
        _audienceFilter.value = null
        _colorTagFilter.value = ""
        _styleFilter.value = ""
    }
    /**
     * Picking a category, or clearing it with null, also returns the tab to All and clears the
     * browse filters.
     */
    fun setCategory(categoryId: String?) {
        _selectedCategoryId.value = categoryId
        _browseTab.value = ProjectBrowseTab.All
        _progressBucket.value = null
        _audienceFilter.value = null
        _colorTagFilter.value = ""
        _styleFilter.value = ""
    }
    /**
     * Selecting the bucket that is already active clears it, so the same call works as a toggle.
     */
    fun setProgressBucket(bucket: ProjectProgressBucket) {
        _progressBucket.value = if (_progressBucket.value == bucket) null else bucket
    }
    fun setAudienceFilter(audience: PatternAudience) {
        _audienceFilter.value = if (_audienceFilter.value == audience) null else audience
    }
    /**
     * The toggle ignores case: "Red" followed by "red" clears the filter to "".
     */
    fun setColorTagFilter(tag: String) {
        val next = tag.trim()
        _colorTagFilter.value = if (_colorTagFilter.value.equals(next, ignoreCase = true)) "" else next
    }
    fun setStyleFilter(style: String) {
        val next = style.trim()
        _styleFilter.value = if (_styleFilter.value.equals(next, ignoreCase = true)) "" else next
    }

    /**
     * The caller passes the current state, and the opposite is written. A stale currentlyIn writes
     * the state it already has.
     */
    fun toggleCategoryMembership(itemId: String, categoryId: String, currentlyIn: Boolean) {
        viewModelScope.launch {
            categoryRepo.setMembership(categoryId, itemId, !currentlyIn)
        }
    }

    /**
     * The category must be created first so that its id exists for the membership write. A null
     * itemId only creates the category.
     */
    fun createCategoryAndAssign(name: String, itemId: String?) {
        viewModelScope.launch {
            val cat = categoryRepo.createCategory(CategoryKind.Project, name)
            if (itemId != null) categoryRepo.setMembership(cat.id, itemId, true)
        }
    }

    /**
     * The bookmarks are removed only after the project delete returns. If that delete throws, the
     * coroutine ends before the bookmark step.
     */
    fun delete(id: String) {
        viewModelScope.launch {
            projectRepo.delete(id)
            // Drop the project's bookmarks too.
            bookmarkStore.deleteByProject(id)
        }
    }

    /**
     * Builds the library summary on demand from all projects and patterns.
     */
    fun openLibrarySummary() {
        // first() takes a single snapshot, so the summary does not update if projects or patterns
        // change while it is shown.
        viewModelScope.launch {
            val all = projectRepo.observeAll().first()
            val patterns = patternRepo.observeAll().first().associateBy { it.id }
            _librarySummary.value = ProjectLibrarySummaryBuilder.build(all, patterns)
        }
    }

    /**
     * Sets the summary back to null so the screen hides it. The next openLibrarySummary call
     * builds a fresh one from new snapshots.
     */
    fun dismissLibrarySummary() { _librarySummary.value = null }
}
