/*
 * Backs the pattern list screen. User choices (filter, sort, search text, browse tab, category)
 * sit in private MutableStateFlows and are merged with repository flows for category membership
 * and stash ids into one PatternListQuery. That query is applied to the unfiltered repository rows
 * to produce `patterns`, and the filter-picker option lists are derived from the same raw rows.
 * Setters only change the choice flows, while the launch-based methods write through the
 * repositories and let the observed flows bring the changes back. Every derived flow stays active
 * for five seconds after its last collector leaves.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternFilter
import com.lorlenor.shared.domain.model.Season
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.CategoryKind
import com.lorlenor.shared.domain.model.ItemCategory
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.PatternDifficulty
import com.lorlenor.shared.domain.repository.CategoryRepository
import com.lorlenor.shared.domain.repository.KnitStashRepository
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.service.PatternLibrarySummary
import com.lorlenor.shared.domain.service.PatternLibrarySummaryBuilder
import com.lorlenor.shared.domain.service.PatternOcrCache
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * True when any attribute filter is set, including the knitted-before flag; browse tab, category
 * and search text are not checked here.
 */
fun PatternFilter.hasAttributeFilters(): Boolean =
    season != null || audience != null || difficulty != null || style.isNotBlank() ||
        designer.isNotBlank() || colorTag.isNotBlank() || fiberType.isNotBlank() || knittedBefore != null

fun sortPatterns(list: List<Pattern>, mode: PatternSortMode): List<Pattern> {
    // Newest first; every other mode uses this as its tie-breaker, so patterns with equal keys
    // stay in newest-first order.
    val byCreatedDesc = compareByDescending<Pattern> { it.createdAt }
    return when (mode) {
        PatternSortMode.CreatedAtDesc -> list.sortedWith(byCreatedDesc)
        // A pattern with no difficulty ranks as 0, ahead of any difficulty with a positive star
        // count.
        PatternSortMode.Difficulty -> list.sortedWith(
            compareBy<Pattern> { it.difficulty?.toStars() ?: 0 }.then(byCreatedDesc),
        )
        // Style and designer compare trimmed, lower-cased text, so " Vest" and "vest" tie and fall
        // back to newest first.
        PatternSortMode.Style -> list.sortedWith(
            compareBy<Pattern> { it.style.sortKey() }.then(byCreatedDesc),
        )
        // Ascending by seasonOrder, which puts patterns with no season last.
        PatternSortMode.Season -> list.sortedWith(
            compareBy<Pattern> { seasonOrder(it.season) }.then(byCreatedDesc),
        )
        PatternSortMode.Designer -> list.sortedWith(
            compareBy<Pattern> { it.designer.sortKey() }.then(byCreatedDesc),
        )
    }
}

// Missing or blank values sort after all others.
private fun String?.sortKey(): String {
    val normalized = this?.trim()?.lowercase()
    return if (normalized.isNullOrBlank()) "\uFFFF" else normalized
}

/**
 * Fixed rank for each season: All comes after the single seasons, and null gets 6, after every
 * real value.
 */
private fun seasonOrder(season: Season?): Int =
    when (season) {
        Season.Spring -> 0
        Season.Summer -> 1
        Season.SpringAutumn -> 2
        Season.Autumn -> 3
        Season.Winter -> 4
        Season.All -> 5
        null -> 6
    }

class PatternListViewModel(
    private val patternRepo: PatternRepository,
    internal val fileStore: AppFileStore,
    private val categoryRepo: CategoryRepository,
    private val ocrCache: PatternOcrCache,
    private val projectRepo: ProjectRepository,
    private val knitStashRepo: KnitStashRepository,
) : ViewModel() {
    /**
     * The five private choice flows are the only inputs the UI can change; each is exposed
     * read-only.
     */
    private val _filter = MutableStateFlow(PatternFilter())
    val filter: StateFlow<PatternFilter> = _filter.asStateFlow()
    private val _sortMode = MutableStateFlow(PatternSortMode.CreatedAtDesc)
    val sortMode: StateFlow<PatternSortMode> = _sortMode.asStateFlow()
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    private val _browseTab = MutableStateFlow(PatternBrowseTab.All)
    val browseTab: StateFlow<PatternBrowseTab> = _browseTab.asStateFlow()
    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId.asStateFlow()

    val categories: StateFlow<List<ItemCategory>> = categoryRepo
        .observeCategories(CategoryKind.Pattern)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val membership: StateFlow<Map<String, Set<String>>> = categoryRepo
        .observeMembership(CategoryKind.Pattern)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val stashPatternIds: StateFlow<Set<String>> = knitStashRepo
        .observePatternIds()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /**
     * Shown until the repository emits its stored list name.
     */
    val stashListName: StateFlow<String> = knitStashRepo
        .observeListName()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "待织清单")

    /**
     * Observed with a default PatternFilter, so changing the user's filter never re-queries the
     * repository; user choices reach the rows only through listQuery and PatternListPipeline.
     */
    private val rawPatterns: StateFlow<List<Pattern>> = patternRepo
        .observeAll(PatternFilter())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Before the first emission the presets are offered. After that the list holds each distinct
     * trimmed, non-empty style in case-sensitive natural order: styles " Vest", "Vest", "cardigan"
     * and null give ["Vest", "cardigan"].
     */
    val styleOptions: StateFlow<List<String>> = rawPatterns
        .map { rows ->
            rows
                .mapNotNull { it.style?.trim()?.takeIf(String::isNotEmpty) }
                .distinct()
                .sorted()
        }
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            PatternStylePresets.ALL,
        )

    /**
     * Like the other option lists, this is recomputed on Dispatchers.Default on every change to
     * the raw rows.
     */
    val designerOptions: StateFlow<List<String>> = rawPatterns
        .map { rows -> PatternOrganizerOptions.designers(rows) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val colorTagOptions: StateFlow<List<String>> = rawPatterns
        .map { rows -> PatternOrganizerOptions.colorTags(rows) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val fiberOptions: StateFlow<List<String>> = rawPatterns
        .map { rows -> PatternOrganizerOptions.fiberTypes(rows) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The seven sources are split into a Triple and a Quadruple because the typed combine
     * overloads accept at most five flows. The search text is normalized once here, so the
     * pipeline never receives the raw query. The initial value repeats each source's default.
     */
    private val listQuery: StateFlow<PatternListQuery> = combine(
        combine(_filter, _sortMode, _searchQuery) { f, s, q -> Triple(f, s, q) },
        combine(
            _selectedCategoryId,
            membership,
            _browseTab,
            stashPatternIds,
        ) { catId, mem, tab, stashIds -> Quadruple(catId, mem, tab, stashIds) },
    ) { (f, s, q), (catId, mem, tab, stashIds) ->
        PatternListQuery(
            filter = f,
            sort = s,
            text = PatternSearchKeywords.normalize(q),
            catId = catId,
            mem = mem,
            browseTab = tab,
            stashIds = stashIds,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        PatternListQuery(
            filter = PatternFilter(),
            sort = PatternSortMode.CreatedAtDesc,
            text = "",
            catId = null,
            mem = emptyMap(),
            browseTab = PatternBrowseTab.All,
            stashIds = emptySet(),
        ),
    )

    /**
     * A new PatternListPipeline is created and invoked on Dispatchers.Default for each change to
     * the rows or the query.
     */
    val patterns: StateFlow<List<Pattern>> = combine(rawPatterns, listQuery) { rows, request ->
        PatternListPipeline()(rows, request)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means no summary is open; openLibrarySummary fills it and dismissLibrarySummary clears
     * it.
     */
    private val _librarySummary = MutableStateFlow<PatternLibrarySummary?>(null)
    val librarySummary: StateFlow<PatternLibrarySummary?> = _librarySummary.asStateFlow()

    /**
     * Reflects only filter, sort and tab, so search text and category never change the hint; the
     * initial value is the label patternStatusHint gives for the default sort.
     */
    val statusHint: StateFlow<String> = combine(_filter, _sortMode, _browseTab) { filter, sort, tab ->
        patternStatusHint(filter, sort, tab)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "按加入时间排列")

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setSortMode(mode: PatternSortMode) {
        _sortMode.value = mode
    }

    /**
     * Toggle: passing the season already selected clears it, and passing null always clears it.
     */
    fun setSeason(season: Season?) {
        _filter.update { it.copy(season = if (it.season == season) null else season) }
    }

    /**
     * Unlike season and audience, sets the value as given without toggling; null clears it.
     */
    fun setDifficulty(difficulty: PatternDifficulty?) {
        _filter.update { it.copy(difficulty = difficulty) }
    }

    fun setKnittedBefore(knitted: Boolean?) {
        _filter.update { it.copy(knittedBefore = knitted) }
    }

    /**
     * The input is trimmed and compared to the current value ignoring case. With style "Vest",
     * calling with " vest " clears it to "", and null or blank input also yields "". The designer,
     * color tag and fiber setters below follow the same rule.
     */
    fun setStyleFilter(style: String?) {
        val normalized = style?.trim().orEmpty()
        _filter.update {
            it.copy(
                style = if (it.style.equals(normalized, ignoreCase = true)) "" else normalized,
            )
        }
    }

    fun setDesignerFilter(designer: String?) {
        val normalized = designer?.trim().orEmpty()
        _filter.update {
            it.copy(
                designer = if (it.designer.equals(normalized, ignoreCase = true)) "" else normalized,
            )
        }
    }

    fun setColorTagFilter(tag: String?) {
        val normalized = tag?.trim().orEmpty()
        _filter.update {
            it.copy(
                colorTag = if (it.colorTag.equals(normalized, ignoreCase = true)) "" else normalized,
            )
        }
    }

    fun setFiberFilter(fiber: String?) {
        val normalized = fiber?.trim().orEmpty()
        _filter.update {
            it.copy(
                fiberType = if (it.fiberType.equals(normalized, ignoreCase = true)) "" else normalized,
            )
        }
    }

    fun setAudienceFilter(audience: PatternAudience?) {
        _filter.update { it.copy(audience = if (it.audience == audience) null else audience) }
    }

    /**
     * Rebuilds the filter keeping only knittedBefore; sort mode lives in its own flow, so it is
     * untouched.
     */
    private fun clearAttributeFiltersKeepingSortAndKnitted() {
        val knitted = _filter.value.knittedBefore
        _filter.value = PatternFilter(knittedBefore = knitted)
    }

    /**
     * A browse tab and a category exclude each other: choosing a tab drops the category, and
     * setCategory resets the tab to All. Both also clear the attribute filters.
     */
    fun selectBrowseTab(tab: PatternBrowseTab) {
        _browseTab.value = tab
        _selectedCategoryId.value = null
        clearAttributeFiltersKeepingSortAndKnitted()
    }

    /**
     * Resets every choice except the search text, including the knitted-before flag that tab and
     * category changes keep.
     */
    fun clearFilters() {
        _filter.value = PatternFilter()
        _sortMode.value = PatternSortMode.CreatedAtDesc
        _browseTab.value = PatternBrowseTab.All
        _selectedCategoryId.value = null
    }

    fun setCategory(categoryId: String?) {
        _selectedCategoryId.value = categoryId
        _browseTab.value = PatternBrowseTab.All
        clearAttributeFiltersKeepingSortAndKnitted()
    }

    /**
     * Writes the inverse of currentlyIn, so the caller's view of membership decides whether the
     * item is added or removed.
     */
    fun toggleCategoryMembership(itemId: String, categoryId: String, currentlyIn: Boolean) {
        viewModelScope.launch {
            categoryRepo.setMembership(categoryId, itemId, !currentlyIn)
        }
    }

    /**
     * With a null itemId, only the category is created.
     */
    fun createCategoryAndAssign(name: String, itemId: String?) {
        viewModelScope.launch {
            val category = categoryRepo.createCategory(CategoryKind.Pattern, name)
            if (itemId != null) {
                categoryRepo.setMembership(category.id, itemId, true)
            }
        }
    }

    /**
     * Removes the OCR cache and the stash entry for the id before the pattern record itself, in
     * that order within one coroutine.
     */
    fun delete(id: String) {
        viewModelScope.launch {
            ocrCache.deleteCache(id)
            knitStashRepo.remove(id)
            patternRepo.delete(id)
        }
    }

    fun addToKnitStash(patternId: String) {
        viewModelScope.launch { knitStashRepo.add(patternId) }
    }

    fun removeFromKnitStash(patternId: String) {
        viewModelScope.launch { knitStashRepo.remove(patternId) }
    }

    fun renameStashList(name: String) {
        viewModelScope.launch { knitStashRepo.setListName(name) }
    }

    /**
     * Reads the stored pattern rather than UI state, so the flip starts from the latest liked
     * value; an unknown id does nothing.
     */
    fun toggleLiked(id: String) {
        viewModelScope.launch {
            val pattern = patternRepo.getById(id) ?: return@launch
            patternRepo.upsert(
                pattern.copy(liked = !pattern.liked, updatedAt = currentTimeMillis()),
            )
        }
    }

    /**
     * Takes a one-time snapshot of patterns and projects via first(), so the summary does not
     * update when they change later.
     */
    fun openLibrarySummary() {
        viewModelScope.launch {
            val patterns = patternRepo.observeAll().first()
            val projects = projectRepo.observeAll().first()
            _librarySummary.value = PatternLibrarySummaryBuilder.build(patterns, projects)
        }
    }

    fun dismissLibrarySummary() {
        _librarySummary.value = null
    }

    fun addThumbnailImage(patternId: String, uri: String) {
        addThumbnailImages(patternId, listOf(uri))
    }

    fun addThumbnailImages(patternId: String, uris: List<String>) {
        // Returns before launching when there is nothing to add.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            // Each URI is copied on Dispatchers.IO and is passed its position in the input list. A
            // copy that throws or yields null is dropped, so the stored paths can skip positions.
            val pattern = patternRepo.getById(patternId) ?: return@launch
            // Images that fail to copy are skipped
            val storedPaths = uris.mapIndexedNotNull { index, uri ->
                runCatching { withContext(Dispatchers.IO) { ThumbnailPathResolver(this@PatternListViewModel, uri, patternId, index)() } }.getOrNull()
            }
            // If no copy succeeded, the pattern is left unchanged.
            if (storedPaths.isEmpty()) return@launch
            // Re-read after the copies so that changes saved meanwhile are kept; the snapshot
            // taken before the copies is used only when the pattern can no longer be found.
            val current = patternRepo.getById(patternId) ?: pattern
            // New paths are appended, and the first new path becomes the cover only when none is
            // set: no cover and new paths [a, b] give cover a.
            patternRepo.upsert(
                current.copy(
                    imagePaths = current.imagePaths + storedPaths,
                    coverImagePath = current.coverImagePath ?: storedPaths.firstOrNull(),
                    updatedAt = currentTimeMillis(),
                ),
            )
        }
    }

    fun removeThumbnailImage(patternId: String, path: String) {
        viewModelScope.launch {
            val pattern = patternRepo.getById(patternId) ?: return@launch
            // List minus removes only the first matching entry. If the removed path was the cover,
            // the next remaining path becomes the cover, or none if the list is now empty: paths
            // [a, b] with cover a give [b] with cover b.
            val nextPaths = pattern.imagePaths - path
            patternRepo.upsert(
                pattern.copy(
                    imagePaths = nextPaths,
                    coverImagePath = if (pattern.coverImagePath == path) nextPaths.firstOrNull() else pattern.coverImagePath,
                    updatedAt = currentTimeMillis(),
                ),
            )
            // The file is deleted only after the record no longer lists it.
            fileStore.deleteIfExists(path)
        }
    }

    fun setCoverImage(patternId: String, path: String) {
        viewModelScope.launch {
            val pattern = patternRepo.getById(patternId) ?: return@launch
            // A path that is not one of the pattern's images is ignored.
            if (path !in pattern.imagePaths) return@launch
            patternRepo.upsert(
                pattern.copy(
                    coverImagePath = path,
                    updatedAt = currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * Holds the four membership-side values so that listQuery can destructure them alongside the
     * Triple.
     */
    internal data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D,
    )
}
