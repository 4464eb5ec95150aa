/*
 * Backs the yarn list screen by holding the committed filter, a draft filter for the search sheet,
 * the chosen category, the sold toggle and a multi-selection as state flows. The visible list
 * comes from combining that state with the full yarn stream from the repository. Every
 * quick-filter option list is built from the same unfiltered stream, so the chips reflect the
 * whole library rather than the current result. Search-sheet edits go to the draft and reach the
 * list only when applySearch copies them over, while tab and category switches reset attribute
 * filters but keep the sort. Mutations run in viewModelScope and write through the repositories,
 * and the list refreshes when the observed flows emit again.
 */
package com.lorlenor.app.ui.yarn

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.shared.domain.model.CategoryKind
import com.lorlenor.shared.domain.model.FiberTypes
import com.lorlenor.shared.domain.model.ItemCategory
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnFilter
import com.lorlenor.shared.domain.model.YarnSort
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.model.YarnWeightSpecs
import com.lorlenor.shared.domain.repository.CategoryRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.YarnLibrarySummary
import com.lorlenor.shared.domain.service.YarnLibrarySummaryBuilder
import com.lorlenor.shared.domain.yarn.matchesFilter
import com.lorlenor.shared.domain.yarn.sortYarns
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
 * The repository and file store parameters are internal rather than private, so they are visible
 * within the module. The barcode lookup and thumbnail helpers are handed this instance.
 */
class YarnListViewModel(
    internal val yarnRepo: YarnRepository,
    internal val fileStore: AppFileStore,
    internal val categoryRepo: CategoryRepository,
    private val projectRepo: ProjectRepository,
) : ViewModel() {
    /**
     * This is the committed filter that drives yarns and statusHint. Its sort is the one that
     * applySearch and clearSearch carry forward.
     */
    private val _filter = MutableStateFlow(YarnFilter())
    val filter: StateFlow<YarnFilter> = _filter.asStateFlow()

    /**
     * This is the working copy edited by the search sheet. Changes here do not affect the list
     * until applySearch runs.
     */
    private val _draftFilter = MutableStateFlow(YarnFilter())
    val draftFilter: StateFlow<YarnFilter> = _draftFilter.asStateFlow()

    /**
     * Null means no category restriction. A non-null id keeps only yarns whose membership entry
     * contains it.
     */
    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId.asStateFlow()

    private val _browseTab = MutableStateFlow(YarnBrowseTab.All)
    val browseTab: StateFlow<YarnBrowseTab> = _browseTab.asStateFlow()

    val categories: StateFlow<List<ItemCategory>> =
        categoryRepo.observeCategories(CategoryKind.Yarn)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Maps a yarn id to the set of category ids it belongs to. WhileSubscribed(5_000) keeps the
     * upstream alive for five seconds after the last collector leaves.
     */
    val membership: StateFlow<Map<String, Set<String>>> =
        categoryRepo.observeMembership(CategoryKind.Yarn)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    private val _showSoldOnly = MutableStateFlow(false)
    val showSoldOnly: StateFlow<Boolean> = _showSoldOnly.asStateFlow()

    private val _selectionMode = MutableStateFlow(false)
    val selectionMode: StateFlow<Boolean> = _selectionMode.asStateFlow()

    private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds: StateFlow<Set<String>> = _selectedIds.asStateFlow()

    /**
     * Observed with a default YarnFilter, and all narrowing happens in memory in yarns. The option
     * lists below read this stream, not the filtered one.
     */
    private val rawYarns: StateFlow<List<Yarn>> =
        yarnRepo.observeAll(YarnFilter())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Recomputes whenever any of the five inputs emits, applying the steps in a fixed order:
     * category, then the sold partition, then matchesFilter, then sortYarns with the committed
     * sort.
     */
    val yarns: StateFlow<List<Yarn>> =
        combine(
            rawYarns,
            _filter,
            _selectedCategoryId,
            membership,
            _showSoldOnly,
        ) { items, f, categoryId, map, soldOnly ->
            val categoryMembersOrAll =
                if (categoryId == null) {
                    items
                } else {
                    // A yarn with no membership entry gives null, which is not true, so it is
                    // excluded. For example, with category "c1" selected, yarns in {"c2"} or in no
                    // category at all are dropped.
                    items.filter { yarn -> map[yarn.id]?.contains(categoryId) == true }
                }
            categoryMembersOrAll
                .filter { if (soldOnly) it.sold else !it.sold }
                .filter { it.matchesFilter(f) }
                .let { sortYarns(it, f.sort) }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Only fiber, thickness and color contribute to the hint. They are joined with a full-width
     * comma and followed by the sort name, so fiber "Wool" and color "Red" give "Wool，Red · " plus
     * the sort's display name. When none is set, the hint is the fixed default text whatever the
     * sort is.
     */
    val statusHint: StateFlow<String> =
        _filter.map { f ->
            val parts = mutableListOf<String>()
            if (f.fiberType.isNotBlank()) {
                parts += f.fiberType
            }
            val thickness =
                if (f.thicknessMode == ThicknessMode.Nm) {
                    f.nmValue?.let { nm -> "${YarnWeightSpecs.formatNm(nm)} Nm" }
                } else {
                    f.weight?.let { w -> "${YarnWeightSpecs.displayName(w)} ${YarnWeightSpecs.gauge(w)}" }
                }
            if (thickness != null) parts += thickness
            if (f.colorName.isNotBlank()) {
                parts += f.colorName
            }
            if (parts.isEmpty()) {
                "默认顺序"
            } else {
                parts.joinToString("，") + " · " + f.sort.displayName
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "默认顺序")

    /**
     * Starts from FiberTypes.ALL until rawYarns first emits, whereas the other option lists start
     * empty.
     */
    val fiberOptions: StateFlow<List<String>> =
        rawYarns
            .map { YarnFilterOptions.availableFiberTypes(it) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FiberTypes.ALL)

    val storageLocations: StateFlow<List<String>> =
        rawYarns
            .map { yarns -> YarnQuickFilterOptions.storageLocations(yarns) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val brandOptions: StateFlow<List<String>> =
        rawYarns
            .map { yarns -> YarnQuickFilterOptions.brands(yarns) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Each pair holds a color-family order and its label. The Int is the value
     * setColorFamilyFilter stores and toggles.
     */
    val colorFamilyOptions: StateFlow<List<Pair<Int, String>>> =
        rawYarns
            .map { yarns -> YarnQuickFilterOptions.colorFamilies(yarns) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val thicknessOptions: StateFlow<List<YarnWeight>> =
        rawYarns
            .map { yarns -> YarnQuickFilterOptions.thicknessWeights(yarns) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val channelOptions: StateFlow<List<String>> =
        rawYarns
            .map { yarns -> YarnQuickFilterOptions.channels(yarns) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Holds the message until clearSnackbar sets it back to null.
     */
    private val _snackbar = MutableStateFlow<String?>(null)
    val snackbar: StateFlow<String?> = _snackbar.asStateFlow()

    /**
     * Null means the summary is not open.
     */
    private val _librarySummary = MutableStateFlow<YarnLibrarySummary?>(null)
    val librarySummary: StateFlow<YarnLibrarySummary?> = _librarySummary.asStateFlow()

    fun openSearchDraft() {
        // Seeds the draft from the committed filter, so the sheet opens showing the criteria
        // currently in force.
        _draftFilter.value = _filter.value
    }

    fun setDraftColor(name: String?) {
        // A null name is stored as an empty string.
        _draftFilter.update { it.copy(colorName = name.orEmpty()) }
    }

    fun setDraftFiber(type: String?) {
        _draftFilter.update { it.copy(fiberType = type.orEmpty()) }
    }

    /**
     * Leaving Nm mode drops nmValue but keeps weight. Entering Nm mode keeps both.
     */
    fun setDraftThicknessMode(mode: ThicknessMode) {
        _draftFilter.update {
            it.copy(
                thicknessMode = mode,
                weight = it.weight,
                nmValue = if (mode == ThicknessMode.Nm) it.nmValue else null,
            )
        }
    }

    /**
     * Picking a weight also fills in that weight's default Nm, so switching modes shows a matching
     * value. Null clears both.
     */
    fun setDraftWeight(weight: YarnWeight?) {
        _draftFilter.update {
            it.copy(
                weight = weight,
                nmValue = weight?.let { w -> YarnWeightSpecs.defaultNmFor(w) },
            )
        }
    }

    /**
     * Text that does not parse, such as "" or "12a", yields null and clears both nmValue and
     * weight. A valid number derives the weight from the Nm value.
     */
    fun setDraftNm(nmText: String) {
        val nm = nmText.toDoubleOrNull()
        _draftFilter.update {
            it.copy(
                nmValue = nm,
                weight = nm?.let { n -> YarnWeightSpecs.weightFromNm(n) },
            )
        }
    }

    fun applySearch() {
        // The sort comes from the committed filter, not the draft, so a sort chosen while the
        // sheet was open survives applying the search.
        _filter.value = _draftFilter.value.copy(sort = _filter.value.sort)
    }

    /**
     * Resets the draft as well, so the next openSearchDraft starts from the cleared state.
     */
    fun clearSearch() {
        val sort = _filter.value.sort
        _filter.value = YarnFilter(sort = sort)
        _draftFilter.value = YarnFilter(sort = sort)
    }

    fun setSort(sort: YarnSort) {
        _filter.update { it.copy(sort = sort) }
    }

    /** 清除属性筛选，保留当前排序。 */
    private fun clearAttributeFiltersKeepingSort() {
        val sort = _filter.value.sort
        val cleared = YarnFilter(sort = sort)
        _filter.value = cleared
        _draftFilter.value = cleared
    }

    /** 切换浏览 Tab，并重置分类与属性筛选。 */
    fun selectBrowseTab(tab: YarnBrowseTab) {
        _browseTab.value = tab
        _selectedCategoryId.value = null
        clearAttributeFiltersKeepingSort()
    }

    fun setStorageLocation(location: String?) {
        // Works as a chip toggle: the trimmed value is compared with the current one, ignoring
        // case, and a match clears the filter. If the current value is "Shelf A", passing " shelf
        // a " clears it, and a null or blank input always ends as empty.
        val next = location?.trim().orEmpty()
        _filter.update {
            it.copy(
                storageLocation =
                    if (it.storageLocation.equals(next, ignoreCase = true)) "" else next,
            )
        }
    }

    fun setBrandFilter(brand: String?) {
        val next = brand?.trim().orEmpty()
        _filter.update {
            it.copy(brand = if (it.brand.equals(next, ignoreCase = true)) "" else next)
        }
    }

    /**
     * Same toggle using plain equality. Passing null always leaves the order null.
     */
    fun setColorFamilyFilter(order: Int?) {
        _filter.update {
            it.copy(
                colorFamilyOrder = if (it.colorFamilyOrder == order) null else order,
            )
        }
    }

    /**
     * Forces Weight mode and clears nmValue, so the chip never conflicts with an Nm value left
     * over from the search sheet.
     */
    fun setThicknessFilter(weight: YarnWeight?) {
        _filter.update {
            it.copy(
                weight = if (it.weight == weight) null else weight,
                nmValue = null,
                thicknessMode = ThicknessMode.Weight,
            )
        }
    }

    fun setFiberFilter(type: String?) {
        val next = type?.trim().orEmpty()
        _filter.update {
            it.copy(
                fiberType = if (it.fiberType.equals(next, ignoreCase = true)) "" else next,
            )
        }
    }

    fun setChannelFilter(channel: String?) {
        val next = channel?.trim().orEmpty()
        _filter.update {
            it.copy(
                purchaseChannel =
                    if (it.purchaseChannel.equals(next, ignoreCase = true)) "" else next,
            )
        }
    }

    /**
     * Choosing a category sends the tab back to All and clears attribute filters, keeping the
     * sort.
     */
    fun setCategory(categoryId: String?) {
        _selectedCategoryId.value = categoryId
        _browseTab.value = YarnBrowseTab.All
        clearAttributeFiltersKeepingSort()
    }

    fun setShowSoldOnly(show: Boolean) {
        // Clears the selection and leaves selection mode, so items hidden by the new view do not
        // stay selected.
        _showSoldOnly.value = show
        clearSelection()
    }

    fun setSelectionMode(enabled: Boolean) {
        _selectionMode.value = enabled
        // Turning selection mode on keeps any existing selection, and turning it off empties it.
        if (!enabled) _selectedIds.value = emptySet()
    }

    fun toggleSelected(id: String) {
        _selectedIds.update { curr -> if (id in curr) curr - id else curr + id }
    }

    fun clearSelection() {
        _selectedIds.value = emptySet()
        _selectionMode.value = false
    }

    fun clearSnackbar() {
        _snackbar.value = null
    }

    /**
     * Builds a one-time snapshot from listAll and the first emission of projects. It is not
     * refreshed if either changes while the summary is open.
     */
    fun openLibrarySummary() {
        viewModelScope.launch {
            val yarns = yarnRepo.listAll()
            val projects = projectRepo.observeAll().first()
            _librarySummary.value = YarnLibrarySummaryBuilder.build(yarns, projects)
        }
    }

    fun dismissLibrarySummary() {
        _librarySummary.value = null
    }

    fun toggleLiked(id: String) {
        viewModelScope.launch {
            // A yarn that no longer exists is ignored. Otherwise the liked flag flips and
            // updatedAt is stamped.
            val yarn = yarnRepo.getById(id) ?: return@launch
            yarnRepo.upsert(yarn.copy(liked = !yarn.liked, updatedAt = currentTimeMillis()))
        }
    }

    fun exportSelectedBarcodeImages() {
        viewModelScope.launch {
            // Captures the selection once at launch. With nothing selected, it switches on
            // selection mode and shows a prompt instead of exporting.
            val ids = _selectedIds.value
            if (ids.isEmpty()) {
                _selectionMode.value = true
                _snackbar.value = "请勾选要导出条码的毛线，再点「导出条码图片」"
                return@launch
            }
            var ok = 0
            var galleryFail = 0
            var exportFail = 0
            // Yarns that cannot be found are skipped without being counted. Each export runs on
            // Dispatchers.IO, and any exception counts toward exportFail.
            ids.forEach { id ->
                val yarn = yarnRepo.getById(id) ?: return@forEach
                // Reuses a non-blank stored barcode. Otherwise it allocates a new code through
                // YarnBarcodeCodes.
                val code = yarn.barcode?.takeIf { it.isNotBlank() } ?: YarnBarcodeCodes.allocateNext(yarnRepo)
                val item =
                    runCatching { withContext(Dispatchers.IO) { BarcodeExportTask(code, yarn).execute() } }
                        .getOrNull()
                if (item == null) {
                    exportFail++
                    return@forEach
                }
                // A newly allocated code is saved to the yarn only after its export succeeded.
                if (yarn.barcode.isNullOrBlank()) {
                    yarnRepo.upsert(yarn.copy(barcode = code, updatedAt = currentTimeMillis()))
                }
                // ok counts images saved to the gallery, and galleryFail counts images produced
                // but not saved there.
                if (item.savedToGallery) ok++ else galleryFail++
            }
            // The first matching branch wins, and the export-failure suffix is added after it. For
            // example, ok=3, galleryFail=1 and exportFail=2 give the second message plus the
            // suffix reporting 2 failed exports.
            _snackbar.value =
                when {
                    ok > 0 && galleryFail == 0 -> "已导出 $ok 张条码到相册 Pictures/Lorlenor/Barcodes"
                    ok > 0 -> "已导出 $ok 张；另有 $galleryFail 张写入相册失败"
                    galleryFail > 0 -> "条码已生成，但写入相册失败"
                    else -> "未能导出条码"
                } + if (exportFail > 0) "；另有 $exportFail 张导出失败" else ""
            // Runs after every export attempt, clearing the selection and leaving selection mode.
            clearSelection()
        }
    }

    fun toggleCategoryMembership(itemId: String, categoryId: String, currentlyIn: Boolean) {
        viewModelScope.launch {
            // Writes the opposite of currentlyIn. If the caller's value is out of date, the call
            // sets the same state again rather than toggling.
            categoryRepo.setMembership(categoryId, itemId, !currentlyIn)
        }
    }

    /** 把选中毛线批量加入/移出某品类。 */
    fun toggleCategoryMembershipMany(itemIds: Set<String>, categoryId: String, currentlyIn: Boolean) {
        viewModelScope.launch {
            // Memberships are set one at a time, and every item gets the same target state.
            for (itemId in itemIds) categoryRepo.setMembership(categoryId, itemId, !currentlyIn)
        }
    }

    /** 新建一个品类并把 itemId 关联进去（itemId 可为 null）。 */
    fun createCategoryAndAssign(name: String, itemId: String?) {
        viewModelScope.launch {
            // When itemId is null, this only creates the category.
            val cat = categoryRepo.createCategory(CategoryKind.Yarn, name)
            if (itemId != null) categoryRepo.setMembership(cat.id, itemId, true)
        }
    }

    /** 新建一个品类并把选中的多个毛线同时加入。 */
    fun createCategoryAndAssignMany(name: String, itemIds: Set<String>) {
        viewModelScope.launch {
            val cat = categoryRepo.createCategory(CategoryKind.Yarn, name)
            for (itemId in itemIds) categoryRepo.setMembership(cat.id, itemId, true)
        }
    }

    /** 批量标记为已售（不删除，仅切换状态）。 */
    fun markSold(ids: Set<String>) {
        // An empty set returns before any coroutine is launched.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            for (id in ids) {
                val yarn = yarnRepo.getById(id) ?: continue
                yarnRepo.upsert(yarn.copy(sold = true, updatedAt = currentTimeMillis()))
            }
        }
    }

    /** 批量恢复在售。 */
    fun markUnsold(ids: Set<String>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            for (id in ids) {
                val yarn = yarnRepo.getById(id) ?: continue
                yarnRepo.upsert(yarn.copy(sold = false, updatedAt = currentTimeMillis()))
            }
        }
    }

    /** 批量删除。 */
    fun deleteMany(ids: Set<String>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            for (id in ids) yarnRepo.delete(id)
        }
    }

    fun lookupBarcode(barcode: String, onFound: (Yarn) -> Unit, onNotFound: (String) -> Unit) {
        viewModelScope.launch {
            // The lookup runs in viewModelScope, so it is cancelled together with the view model,
            // and the result reaches the caller through the callbacks.
            LookupBarcodeTask(barcode, onFound, onNotFound, this@YarnListViewModel).execute()
        }
    }

    fun delete(id: String) {
        viewModelScope.launch { yarnRepo.delete(id) }
    }

    /** 为单个毛线追加一张缩略图。 */
    fun addThumbnailImage(yarnId: String, uri: String) {
        addThumbnailImages(yarnId, listOf(uri))
    }

    /** 批量追加缩略图，追加到 imagePaths 末尾。 */
    fun addThumbnailImages(yarnId: String, uris: List<String>) {
        // An empty list does nothing. Otherwise each uri is resolved on Dispatchers.IO together
        // with its index.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val yarn = yarnRepo.getById(yarnId) ?: return@launch
            val newPaths = mutableListOf<String>()
            uris.forEachIndexed { index, uri ->
                val savedPath = runCatching {
                    withContext(Dispatchers.IO) { ThumbnailPathResolver(this@YarnListViewModel, uri, yarnId, index).resolve() }
                }.getOrNull()
                // Uris that throw or resolve to null are dropped, and the rest keep their input
                // order.
                if (savedPath != null) newPaths += savedPath
            }
            if (newPaths.isEmpty()) return@launch
            // Re-read after the imports so edits made during the IO wait are kept. If the yarn is
            // gone by then, nothing is written.
            val latest = yarnRepo.getById(yarnId) ?: return@launch
            yarnRepo.upsert(
                latest.copy(
                    imagePaths = latest.imagePaths + newPaths,
                    updatedAt = currentTimeMillis(),
                ),
            )
        }
    }

    /** 删除某一张缩略图，并删除对应文件。 */
    fun removeThumbnailImage(yarnId: String, path: String) {
        viewModelScope.launch {
            val yarn = yarnRepo.getById(yarnId) ?: return@launch
            // Removing from a list this way drops only the first occurrence of path. The file is
            // deleted after the record has been updated.
            val newPaths = yarn.imagePaths - path
            yarnRepo.upsert(
                yarn.copy(
                    imagePaths = newPaths,
                    updatedAt = currentTimeMillis(),
                ),
            )
            fileStore.deleteIfExists(path)
        }
    }

    /** 设某一张图为代表图（置于 imagePaths 首位）。 */
    fun setThumbnail(yarnId: String, path: String) {
        viewModelScope.launch {
            val yarn = yarnRepo.getById(yarnId) ?: return@launch
            // A path that is not attached to this yarn leaves it unchanged.
            if (!yarn.imagePaths.contains(path)) return@launch
            // Moves the path to the front and keeps the rest in order, so [a, b, c] with c becomes
            // [c, a, b].
            val newPaths = listOf(path) + yarn.imagePaths.filterNot { it == path }
            yarnRepo.upsert(
                yarn.copy(
                    imagePaths = newPaths,
                    updatedAt = currentTimeMillis(),
                ),
            )
        }
    }
}
