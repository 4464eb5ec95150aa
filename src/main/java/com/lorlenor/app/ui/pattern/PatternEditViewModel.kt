/*
 * Drives the pattern edit screen by keeping one PatternEditForm in a state flow. When a non-blank
 * id is given, the form is filled from the repository, and the UI changes it through update or the
 * PDF, gallery and cover methods. Imports copy files into the app file store on the IO dispatcher
 * and report failures through error. Every write goes through upsertCurrent, which validates the
 * form, turns its lists back into stored text and JSON, upserts the Pattern, and then deletes
 * gallery files removed since the previous write.
 */
package com.lorlenor.app.ui.pattern

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.ParsedYarnInfo
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternFilter
import com.lorlenor.shared.domain.model.PatternResourcesParser
import com.lorlenor.shared.domain.model.YarnLibProduct
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.service.PatternSizesParser
import com.lorlenor.shared.domain.service.YarnRequirementsParser
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

// Matches stored file names that are just a UUID, which are not meaningful to show to the user.
private val UuidPdfName = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.pdf$")

/**
 * The trimmed display name is tried first, then the last path segment. Each is accepted only if it
 * is non-blank and matches neither the exact UUID pattern nor the long hex-and-dash pattern. So a
 * display name of "scarf.pdf" wins, while a stored name like "<id>-<millis>.pdf" is rejected.
 */
internal fun sanitizePdfDisplayName(displayName: String?, pdfPath: String): String {
    val preferred = displayName?.trim().orEmpty()
    if (preferred.isNotBlank() && !UuidPdfName.matches(preferred) && !Regex("^[0-9a-fA-F-]{20,}\\.pdf$").matches(preferred)) {
        return preferred
    }
    // Splitting on both separators gives the bare file name for slash and backslash paths alike.
    val fromPath = pdfPath.substringAfterLast('/').substringAfterLast('\\')
    if (fromPath.isNotBlank() && !UuidPdfName.matches(fromPath) && !Regex("^[0-9a-fA-F-]{20,}\\.pdf$").matches(fromPath)) {
        return fromPath
    }
    // The display name is still returned if it only matched the long hex pattern, as long as it is
    // not an exact UUID name and not blank. Only otherwise is the fixed default used.
    return preferred.takeUnless { UuidPdfName.matches(it) }?.takeIf { it.isNotBlank() } ?: "图解.pdf"
}

/**
 * 图解编辑：表单加载、保存、画廊图片管理。
 * 未传入 id 时按新图解创建表单。
 */
class PatternEditViewModel(
    private val patternRepo: PatternRepository,
    private val fileStore: AppFileStore,
    private val yarnLibCatalog: YarnLibCatalog,
    private val patternId: String?,
) : ViewModel() {

    /**
     * A null or blank patternId gets a fresh UUID here, so imported file names and the saved
     * pattern share one id. createdAt starts as now and is replaced by the stored value when the
     * load finishes.
     */
    private val _form = MutableStateFlow(
        PatternEditForm(id = patternId?.takeIf { it.isNotBlank() } ?: randomUuid(), createdAt = currentTimeMillis(), isNew = patternId.isNullOrBlank()),
    )
    val form: StateFlow<PatternEditForm> = _form.asStateFlow()

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    /**
     * Holds the last failure message. importPdf and addImages clear it at their start, while save
     * and persistDraftForCrop only set it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Gallery files removed from the form; deleted once the form has been written to the repository.
    private val pendingImageDeletes = mutableListOf<String>()

    // 编辑表单里的风格 / 设计师推荐（库中已有的去重结果）。
    val designerSuggestions: StateFlow<List<String>> =
        patternRepo.observeAll(PatternFilter())
            .map { list ->
                list.mapNotNull { it.designer?.trim()?.takeIf(String::isNotEmpty) }
                    .distinct().sorted()
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Style presets are merged with styles already used in the library, then blanks and duplicates
     * are dropped and the list is sorted. Before the first emission only the presets are offered.
     * Collection stops five seconds after the last subscriber leaves.
     */
    val styleSuggestions: StateFlow<List<String>> =
        patternRepo.observeAll(PatternFilter())
            .map { list ->
                (PatternStylePresets.ALL + list.mapNotNull { it.style?.trim() })
                    .filter(String::isNotEmpty).distinct().sorted()
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PatternStylePresets.ALL)

    /**
     * If no pattern has this id, the initial form stays, already marked isNew false.
     */
    init {
        if (!patternId.isNullOrBlank()) {
            val pid = patternId!!
            viewModelScope.launch {
                val p = patternRepo.getById(pid) ?: return@launch
                // Each stored yarn line becomes an item carrying its index. With no lines but
                // non-blank free text, a single item holds the text as fiber with weight "MC".
                val req = YarnRequirementsParser.parse(p.yarnRequirementsJson)
                val yarnItems = req.yarns
                    .mapIndexed { idx, line -> ParsedYarnInfo.fromLineRequirement(line, idx) }
                    .ifEmpty { if (req.text.isNotBlank()) listOf(ParsedYarnInfo(fiber = req.text, weight = "MC")) else emptyList() }
                // This is the inverse of the newline join at save: lines are trimmed and blank
                // lines dropped.
                val points = (p.structureNotes ?: "").lines().map { it.trim() }.filter { it.isNotEmpty() }
                // Both the ASCII and the full-width comma are split, but save joins with the ASCII
                // comma, so "红，蓝" comes back as "红,蓝" after a round trip.
                val tags = (p.colorTags ?: "")
                    .split(",", "，")
                    .mapNotNull { it.trim().takeIf { t -> t.isNotEmpty() } }
                val persistedResources = PatternResourcesParser.parse(p.resourcesJson)
                // Stored resources take priority. Only when none are stored are resources
                // extracted from the notes, stitch tags and yarn text, and the next save then
                // persists that extracted list.
                val resources = persistedResources.ifEmpty {
                    PatternResourcesParser.extractFromOcrText(
                        listOfNotNull(p.structureNotes, p.stitchTags, req.text).joinToString("\n"),
                    )
                }
                _form.value = PatternEditForm(
                    id = p.id,
                    title = p.title,
                    pdfPath = p.pdfPath,
                    pdfDisplayName = sanitizePdfDisplayName(p.pdfDisplayName, p.pdfPath),
                    style = p.style.orEmpty(),
                    designer = p.designer.orEmpty(),
                    knittingMethod = p.knittingMethod,
                    season = p.season,
                    audience = p.audience,
                    difficulty = p.difficulty,
                    knittedBefore = p.knittedBefore,
                    colorFamilies = tags,
                    yarnItems = yarnItems,
                    yarnText = req.text,
                    gaugeText = p.gaugeText.orEmpty(),
                    sizes = PatternSizesParser.parse(p.sizesJson),
                    structurePoints = points,
                    stitchTags = p.stitchTags.orEmpty(),
                    imagePaths = p.imagePaths,
                    coverImagePath = p.coverImagePath,
                    resources = resources,
                    isDraft = p.isDraft,
                    createdAt = p.createdAt,
                    isNew = false,
                )
            }
        }
    }

    /** 在本地毛线库目录中按品牌 / 名称查找产品。 */
    fun lookupYarnLib(brand: String, name: String = brand): YarnLibProduct? =
        yarnLibCatalog.findProduct(brand.trim(), name.trim())

    /**
     * MutableStateFlow.update may rerun the block if the value changes concurrently, so the block
     * should only compute a new form.
     */
    fun update(block: (PatternEditForm) -> PatternEditForm) = _form.update(block)

    private fun updateForm(block: PatternEditForm.() -> PatternEditForm) = _form.update(block)

    /** 将 URI 指向的文件导入为图解 PDF，并校验是否为 PDF。 */
    fun importPdf(uri: String) {
        // The old PDF file is not deleted here; the form simply points at the new copy on success.
        viewModelScope.launch {
            _error.value = null
            runCatching {
                withContext(Dispatchers.IO) {
                // Each import gets its own name, "<id>-<time>.pdf", so the current PDF stays intact.
                val id = _form.value.id.ifBlank { randomUuid() }
                val ref = fileStore.importFile(uri, "patterns", "$id-${currentTimeMillis()}.pdf")
                // A non-PDF copy is deleted before throwing, so it does not stay in storage, and
                // the exception message becomes error.
                if (!fileStore.looksLikePdf(ref.absolutePath)) {
                    fileStore.deleteIfExists(ref.absolutePath)
                    throw IllegalArgumentException("所选文件不是 PDF")
                }
                ref
                }
            }.onSuccess { ref ->
                updateForm {
                    copy(
                        pdfPath = ref.absolutePath,
                        pdfDisplayName = sanitizePdfDisplayName(ref.displayName, ref.absolutePath),
                    )
                }
            }.onFailure { e ->
                _error.value = e.message ?: "PDF 导入失败"
            }
        }
    }

    /** 单张追加。 */
    fun addImageFromUri(uri: String) = addImages(listOf(uri))

    /**
     * 逐张导入图片并追加到 [imagePaths]（每张成功后更新表单）。
     */
    fun addImages(uris: List<String>) {
        // An empty list returns without clearing error.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _error.value = null
            // Images are imported one at a time. A failure sets error but the loop continues, so a
            // later failure overwrites an earlier message.
            for ((index, uri) in uris.withIndex()) {
                runCatching {
                    withContext(Dispatchers.IO) {
                        val name = fileStore.resolveDisplayName(uri)
                        // The extension comes from the lowercased display name when it is in the
                        // allowed set, so "IMG.HEIC" gives "heic". A name ending "scan.tiff", or
                        // no name at all, gives "jpg".
                        val ext = name?.substringAfterLast('.', "")?.lowercase()
                            ?.takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif", "heic") }
                            ?: "jpg"
                        // The batch index plus the timestamp keeps names distinct within one
                        // batch.
                        val stored = fileStore.importFile(uri, "patterns", "pattern_${_form.value.id}_${currentTimeMillis()}_$index.$ext")
                        stored.absolutePath
                    }
                }.onSuccess { p ->
                    updateForm {
                        // The first image added to a gallery without a cover becomes the cover.
                        copy(
                            imagePaths = imagePaths + p,
                            coverImagePath = coverImagePath ?: p,
                        )
                    }
                }.onFailure { e ->
                    _error.value = e.message ?: "图片导入失败"
                }
            }
        }
    }

    /** 从画廊 [imagePaths] 移除并删除应用私有缓存文件路径。 */
    fun removeImage(path: String) {
        val removed = path
        updateForm {
            // List minus removes only the first equal entry.
            val newPaths = imagePaths - removed
            copy(
                imagePaths = newPaths,
                coverImagePath = if (coverImagePath == removed) newPaths.firstOrNull() else coverImagePath,
            )
        }
        // The file is deleted when the form is next written, not right away.
        pendingImageDeletes.add(removed)
    }

    /** 设为列表封面，须已在 [imagePaths] 内。 */
    fun setCoverImage(path: String) {
        val f = _form.value
        // Ignoring unknown paths keeps the cover one of imagePaths, or null.
        if (path !in f.imagePaths) return
        updateForm { copy(coverImagePath = path) }
    }

    /** 从数据库重新读取 [imagePaths] 与封面并同步到表单。 */
    fun reloadImagesFromDb() {
        // Only the gallery and cover are replaced with the stored values; other unsaved edits
        // stay. Queued deletes are not cleared.
        viewModelScope.launch {
            val id = _form.value.id
            if (id.isBlank()) return@launch
            val p = patternRepo.getById(id) ?: return@launch
            updateForm {
                copy(
                    imagePaths = p.imagePaths,
                    coverImagePath = p.coverImagePath,
                )
            }
        }
    }

    /**
     * 以草稿形式落库（不标记已保存）。
     * 失败时 [onDone] 传 false。
     */
    fun persistDraftForCrop(onDone: (Boolean) -> Unit) {
        // The write is a draft and leaves saved untouched. The exception's own message is
        // discarded: an existing error is kept, otherwise a fixed message is set. onDone runs
        // after the attempt either way.
        viewModelScope.launch {
            val ok = runCatching {
                upsertCurrent(asDraft = true, markSaved = false)
            }.isSuccess
            if (!ok) {
                _error.value = _error.value ?: "无法打开图解选取"
            }
            onDone(ok)
        }
    }

    /**
     * Failures such as a blank title or a missing PDF reach error through the exception message.
     */
    fun save(asDraft: Boolean = false) {
        viewModelScope.launch {
            runCatching { upsertCurrent(asDraft, markSaved = true) }
                .onFailure { e -> _error.value = e.message ?: "保存失败" }
        }
    }

    /**
     * @param markSaved 为 true 时在写入成功后将 [saved] 置为 true。
     *                  草稿先行落库用于裁剪时传 false。
     */
    private suspend fun upsertCurrent(asDraft: Boolean, markSaved: Boolean) {
        // The form is read once here. Edits made while this function is suspended in getById or
        // upsert are not included in this write.
        val f = _form.value
        // A draft gets a default title, while a non-draft save with a blank title throws before
        // anything is written.
        val title = f.title.trim().ifBlank {
            if (asDraft) "未命名图解" else throw IllegalStateException("请填写图解名称")
        }
        // Drafts need a PDF too.
        if (f.pdfPath.isBlank()) throw IllegalStateException("缺少 PDF（请在资源 Tab 选择）")
        val now = currentTimeMillis()
        val yarnLines = f.yarnItems.filter { !it.isBlank }.map { it.toLineRequirement() }
        // When every item summary is blank, the free yarn text is kept, so text loaded without
        // items survives a save.
        val yarnText = f.yarnItems.map { it.summaryLine() }.filter { it.isNotBlank() }.joinToString("\n")
            .ifBlank { f.yarnText.trim() }
        val structurePoints = f.structurePoints
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
        // The first item weight equal, ignoring case, to a YarnWeight entry name becomes the
        // weight hint; other values are skipped.
        val weightStored = f.yarnItems.map { it.weight.trim() }.firstOrNull { s ->
            YarnWeight.entries.any { it.name.equals(s, ignoreCase = true) }
        }
        val weightHint = weightStored?.let { YarnWeight.fromStorage(it) }
        // Each quantity adds its first number followed by g or 克: "2 x 50g" and "1.5 克" give 50 +
        // 1.5 = 51.5. A sum of 0 becomes null.
        val grams = f.yarnItems.mapNotNull { item ->
            Regex("(\\d+(?:\\.\\d+)?)\\s*(?:g|克)").find(item.quantity)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
        }.sum().takeIf { it > 0.0 }
        val yarnJson = YarnRequirementsParser.toJson(
            YarnRequirements(
                weight = weightHint,
                fiberKeywords = f.yarnItems.map { it.fiber }.filter { it.isNotBlank() },
                gramsApprox = grams,
                text = yarnText,
                yarns = yarnLines,
            ),
        )
        // Reading the stored pattern here lets liked be kept, since the form does not carry that
        // flag.
        val existing = if (f.isNew) null else patternRepo.getById(f.id)
        val pattern = Pattern(
            id = f.id.ifBlank { randomUuid() },
            title = title,
            pdfPath = f.pdfPath,
            pdfDisplayName = f.pdfDisplayName.trim().ifBlank { null },
            style = f.style.trim().ifBlank { null },
            designer = f.designer.trim().ifBlank { null },
            knittingMethod = f.knittingMethod,
            colorTags = f.colorFamilies.joinToString(",").ifBlank { null },
            season = f.season,
            audience = f.audience,
            difficulty = f.difficulty,
            knittedBefore = f.knittedBefore,
            yarnRequirementsJson = yarnJson,
            stitchTags = f.stitchTags.trim().ifBlank { null },
            structureNotes = structurePoints.ifBlank { null },
            sizesJson = PatternSizesParser.toJson(f.sizes.filter { it.label.isNotBlank() || it.measure.isNotBlank() || it.value.isNotBlank() }),
            gaugeText = f.gaugeText.trim().ifBlank { null },
            imagePaths = f.imagePaths,
            coverImagePath = f.coverImagePath,
            resourcesJson = PatternResourcesParser.toJson(f.resources),
            isDraft = asDraft,
            liked = if (f.isNew) false else (existing?.liked ?: false),
            createdAt = if (f.isNew) now else f.createdAt,
            updatedAt = now,
        )
        // If upsert throws, the pending deletes stay queued for the next write.
        patternRepo.upsert(pattern)
        // Paths that were re-added to the gallery after removal are not deleted.
        val toDelete = pendingImageDeletes.filter { it !in f.imagePaths }
        pendingImageDeletes.clear()
        toDelete.forEach { fileStore.deleteIfExists(it) }
        // saved turns true only after a successful write made through save.
        if (markSaved) _saved.value = true
    }
}
