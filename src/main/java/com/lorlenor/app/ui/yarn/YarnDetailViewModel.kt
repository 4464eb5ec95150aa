/*
 * Holds the state of one yarn's detail screen and the actions that change it. The yarn starts from
 * a cached value, and refresh reloads it. Refresh runs at construction and on every resume after
 * the first, loading the yarn, then the whole inventory, then the related projects. The
 * similar-yarn list is derived from the yarn, the inventory and the chosen mode. Image, barcode
 * and delete actions write through the repository, then reread the yarn so the flow shows the
 * stored record, while long exports raise busy and report their outcome through snackbar.
 */
package com.lorlenor.app.ui.yarn

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.platform.BarcodeImageSaver
import com.lorlenor.app.platform.YarnBarcodeCodes
import com.lorlenor.app.platform.YarnSharePoster
import com.lorlenor.app.platform.YarnShareLauncher
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.ProjectYarnUsage
import com.lorlenor.shared.domain.service.ShareTemplates
import com.lorlenor.shared.domain.service.SimilarYarnFinder
import com.lorlenor.shared.domain.service.SimilarYarnMode
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class YarnDetailViewModel(
    private val yarnRepo: YarnRepository,
    private val patternRepo: PatternRepository,
    private val yarnId: String,
) : ViewModel() {
    /**
     * Seeded from YarnDetailWarmCache so the screen can draw at once; it stays null until refresh
     * when the cache has nothing for this id.
     */
    private val _yarn = MutableStateFlow(YarnDetailWarmCache.peek(yarnId))
    val yarn: StateFlow<Yarn?> = _yarn.asStateFlow()

    /** Warm cache 缺失时：从 DB 加载完成前为 false，避免先显示「未找到」闪烁 */
    private val _ready = MutableStateFlow(_yarn.value != null)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /**
     * Each entry pairs a project with the grams it used, or with null when the project is not
     * counted as consuming yarn.
     */
    private val _relatedProjects = MutableStateFlow<List<YarnRelatedProjectUi>>(emptyList())
    val relatedProjects: StateFlow<List<YarnRelatedProjectUi>> = _relatedProjects.asStateFlow()

    private val _inventory = MutableStateFlow<List<Yarn>>(emptyList())
    private val _similarMode = MutableStateFlow(SimilarYarnMode.SameName)
    val similarMode: StateFlow<SimilarYarnMode> = _similarMode.asStateFlow()
    /**
     * Recomputed whenever any of the three inputs changes, and a null yarn gives an empty list.
     * The combine only runs while collected, and it keeps running for 5 seconds after the last
     * collector leaves.
     */
    val similarYarns: StateFlow<List<Yarn>> = combine(_yarn, _inventory, _similarMode) { y, all, mode ->
        if (y == null) emptyList() else SimilarYarnFinder.find(y, all, mode)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _snackbar = MutableStateFlow<String?>(null)
    val snackbar: StateFlow<String?> = _snackbar.asStateFlow()

    /**
     * False until the first onResumeRefresh call, which only arms it.
     */
    private var resumeRefreshArmed = false

    /**
     * Resetting to null lets a later identical message count as a new value, since StateFlow
     * ignores assignments equal to its current value.
     */
    fun clearSnackbar() {
        _snackbar.value = null
    }

    init {
        refresh()
    }

    /**
     * 用首次 resume 作为基线，避免进详情就多一次 refresh；之后再 resume 时刷新关联项目/库存等。
     */
    fun onResumeRefresh() {
        if (!resumeRefreshArmed) {
            resumeRefreshArmed = true
            return
        }
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val fresh = yarnRepo.getById(yarnId)
            if (fresh != _yarn.value) _yarn.value = fresh
            // Set after the first lookup even when it returned null, so the screen can switch from
            // loading to not-found.
            _ready.value = true

            val all = yarnRepo.listAll()
            if (all != _inventory.value) _inventory.value = all

            val projects = yarnRepo.projectsUsingYarn(yarnId)
            val related = projects.map { project ->
                val consumesOnRelatedList = project.status == ProjectStatus.Completed ||
                    (project.progressPercent ?: 0) >= 100
                if (!consumesOnRelatedList) {
                    YarnRelatedProjectUi(project, null)
                } else {
                    // With no patternId or no stored pattern, gramsForYarn receives null
                    // requirements JSON.
                    val pattern = project.patternId?.let { patternRepo.getById(it) }
                    val grams = ProjectYarnUsage.gramsForYarn(
                        project = project,
                        yarnId = yarnId,
                        yarnRequirementsJson = pattern?.yarnRequirementsJson,
                    )
                    YarnRelatedProjectUi(project, grams)
                }
            }
            if (related != _relatedProjects.value) _relatedProjects.value = related
        }
    }

    fun setSimilarMode(mode: SimilarYarnMode) {
        _similarMode.value = mode
    }

    fun setCoverImage(path: String) {
        viewModelScope.launch {
            // Falls back to a database read when nothing is in memory, and does nothing if neither
            // source has the yarn or the path is not already one of its photos.
            val yarn = _yarn.value ?: yarnRepo.getById(yarnId) ?: return@launch
            if (path !in yarn.imagePaths) return@launch
            // Moving the path to index 0 is how the cover is chosen, e.g. [a, b, c] with c gives
            // [c, a, b].
            val reordered = listOf(path) + yarn.imagePaths.filterNot { it == path }
            yarnRepo.upsert(yarn.copy(imagePaths = reordered, updatedAt = currentTimeMillis()))
            // Rereads after upsert so the flow carries the stored record, including the new
            // updatedAt.
            _yarn.value = yarnRepo.getById(yarnId)
        }
    }

    /** 将已在毛线照片列表中的一张设为色卡图 */
    fun setColorCardImage(path: String) {
        viewModelScope.launch {
            val yarn = _yarn.value ?: yarnRepo.getById(yarnId) ?: return@launch
            if (path !in yarn.imagePaths) return@launch
            // Only colorCardImagePath and updatedAt change; the photo order is kept.
            yarnRepo.upsert(yarn.copy(colorCardImagePath = path, updatedAt = currentTimeMillis()))
            _yarn.value = yarnRepo.getById(yarnId)
        }
    }

    fun shareToXiaohongshu() {
        // Runs on the caller's thread with no coroutine, and does nothing when no yarn is loaded.
        val yarn = _yarn.value ?: return
        val text = ShareTemplates.xiaohongshuYarn(yarn)
        YarnShareLauncher.shareToXiaohongshu(text, yarn.imagePaths)
    }

    fun shareToXianyu() {
        // The yarn is captured before launch, so the poster reflects the state at tap time even if
        // a refresh replaces it meanwhile.
        val yarn = _yarn.value ?: return
        viewModelScope.launch {
            _busy.value = true
            _snackbar.value = "正在生成闲鱼长图…"
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    YarnSharePoster.buildAndSaveXianyuPoster(
                        yarn = yarn,
                        bodyText = ShareTemplates.xianyuPosterText(yarn),
                    )
                }
            }
            // Branches are checked in order: a gallery save wins. Otherwise, zero embedded photos
            // while images exist means embedding failed, zero with no images means a text-only
            // poster, and any other count means the gallery write failed.
            result.onSuccess { poster ->
                _snackbar.value = when {
                    poster.savedToGallery ->
                        "闲鱼长图已保存到相册 Pictures/Lorlenor/Xianyu（含 ${poster.embeddedPhotoCount} 张毛线图）"
                    poster.embeddedPhotoCount == 0 && yarn.imagePaths.isNotEmpty() ->
                        "长图已生成，但未能嵌入毛线照片，请检查图片是否可访问"
                    poster.embeddedPhotoCount == 0 ->
                        "闲鱼长图已生成（当前毛线无照片，仅文字）"
                    else -> "长图已生成，但写入相册失败"
                }
            }.onFailure { e ->
                _snackbar.value = e.message ?: "生成闲鱼长图失败"
            }
            _busy.value = false
        }
    }

    fun exportBarcode() {
        viewModelScope.launch {
            _busy.value = true
            _snackbar.value = null
            // Busy is cleared before the early return so the UI is not left busy when no yarn is
            // loaded.
            val yarn = _yarn.value ?: run { _busy.value = false; return@launch }
            // A non-blank existing barcode is reused, while a null or blank one gets a newly
            // allocated code.
            val code = yarn.barcode?.takeIf { it.isNotBlank() } ?: YarnBarcodeCodes.allocateNext(yarnRepo)
            runCatching {
                withContext(Dispatchers.IO) {
                    // The file name uses the first 8 characters of the id, e.g. id abcdef123456
                    // gives barcode_abcdef12.png.
                    BarcodeImageSaver.exportCode128(code, "barcode_${yarn.id.take(8)}.png")
                }
            }.onSuccess { result ->
                if (yarn.barcode.isNullOrBlank()) {
                    // A newly allocated code is stored only after the export succeeds, so a failed
                    // export leaves the yarn without a barcode.
                    yarnRepo.upsert(yarn.copy(barcode = code, updatedAt = currentTimeMillis()))
                    _yarn.value = yarnRepo.getById(yarnId)
                }
                _snackbar.value = if (result.savedToGallery) {
                    "条码已导出到相册 Pictures/Lorlenor/Barcodes"
                } else {
                    "条码已生成（相册写入失败）"
                }
            }.onFailure { e ->
                _snackbar.value = e.message ?: "导出条码失败"
            }
            // Reached after both success and failure, so busy always ends false once the export
            // attempt finishes.
            _busy.value = false
        }
    }

    fun delete(onDone: () -> Unit) {
        viewModelScope.launch {
            yarnRepo.delete(yarnId)
            // Called only after the delete returns, and skipped if viewModelScope is cancelled
            // first.
            onDone()
        }
    }

    private companion object {
        @Deprecated("Not used")
        const val GALLERY_HINT = "Pictures/Lorlenor/Xianyu"
    }
}
