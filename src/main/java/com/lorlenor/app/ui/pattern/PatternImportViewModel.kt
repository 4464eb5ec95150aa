package com.lorlenor.app.ui.pattern

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.pattern.PatternImportDraft
import com.lorlenor.app.pattern.PatternOcrIndexer
import com.lorlenor.app.platform.PdfRegionOcr
import com.lorlenor.shared.domain.model.ParsedYarnInfo
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.PatternDifficulty
import com.lorlenor.shared.domain.model.PatternResourcesParser
import com.lorlenor.shared.domain.model.Season
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.service.DeepSeekPatternParser
import com.lorlenor.shared.domain.service.PatternSizesParser
import com.lorlenor.shared.domain.service.YarnRequirementsParser
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.lorlenor.shared.domain.model.YarnColorPalette

class PatternImportViewModel(
    private val patternRepo: PatternRepository,
    private val draft: PatternImportDraft,
    private val fileStore: AppFileStore,
    private val deepSeekParser: DeepSeekPatternParser,
    private val ocrIndexer: PatternOcrIndexer,
) : ViewModel() {
    private val _step = MutableStateFlow(PatternImportStep.Processing)
    val step: StateFlow<PatternImportStep> = _step.asStateFlow()

    private val _form = MutableStateFlow(PatternImportForm())
    val form: StateFlow<PatternImportForm> = _form.asStateFlow()

    private val _progressFraction = MutableStateFlow(0f)
    val progressFraction: StateFlow<Float> = _progressFraction.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    val fromCloudDrive: Boolean = draft.fromCloudDrive

    init {
        // When the draft is not ready, the form stays at its defaults and no parse starts.
        if (!draft.isReady) {
            _error.value = "未找到待导入的 PDF，请返回重新选择"
        } else {
            _form.value = PatternImportForm(
                id = draft.id,
                title = draft.title.ifBlank { "未命名图解" },
                pdfPath = draft.pdfPath,
                createdAt = currentTimeMillis(),
            )
            // Parsing starts as soon as the view model is created, and the step stays Processing
            // until it succeeds.
            startFullDocumentParse()
        }
    }

    fun consumeSaved() {
        _saved.value = false
    }

    /** 导入后整本 OCR + DeepSeek 全文结构化，一次完成后进入确认页。 */
    fun startFullDocumentParse() {
        val path = _form.value.pdfPath
        if (path.isBlank()) {
            _error.value = "缺少 PDF"
            return
        }
        viewModelScope.launch {
            _error.value = null
            _busy.value = true
            _step.value = PatternImportStep.Processing
            _progressFraction.value = 0.02f
            runCatching {
                withContext(Dispatchers.IO) {
                    // OCR progress is mapped into 0.05–0.45. With total = 10, page 0 gives 0.09
                    // and page 9 gives 0.45. coerceAtLeast(1) avoids dividing by zero when total
                    // is 0.
                    val ocrText = PdfRegionOcr.recognizeDocument(
                        pdfAbsolutePath = path,
                        maxWidthPx = 1400,
                        maxPages = null,
                    ) { current, total ->
                        _progressFraction.value =
                            (current + 1) * 0.4f / total.coerceAtLeast(1) + 0.05f
                    }
                    // Indexer progress from 0.52 to 0.88 is mapped onto 0.45–0.85, and anything
                    // below 0.52 stays at 0.45. For example, 0.70 gives 0.18 / 0.36 × 0.4 + 0.45 =
                    // 0.65.
                    ocrIndexer.buildAndSave(
                        patternId = _form.value.id,
                        pdfPath = path,
                        ocrText = ocrText,
                    ) { progress ->
                        _progressFraction.value =
                            (progress - 0.52f).coerceAtLeast(0f) / 0.36f * 0.4f + 0.45f
                    }
                    // The parse call reports no progress, so the bar stays at 0.88 until it
                    // returns.
                    _progressFraction.value = 0.88f
                    deepSeekParser.parseFullDocument(ocrText)
                }
            }.onSuccess { outcome ->
                val parsed = outcome.result
                _progressFraction.value = 1f
                // Parsed values win; blank or empty ones keep what the form already has.
                _form.update { form ->
                    form.copy(
                        designer = parsed.designer.trim().ifBlank { form.designer },
                        style = normalizeParsedStyle(parsed.style).ifBlank { form.style },
                        season = Season.fromLabel(parsed.seasonLabel) ?: form.season,
                        colorFamilies = normalizeParsedColors(parsed.colorFamilies).ifEmpty { form.colorFamilies },
                        yarnItems = parsed.yarnItems.ifEmpty {
                            // Free-text yarn becomes a single item with only material set, so the
                            // review page always has an editable row.
                            if (parsed.yarnText.isNotBlank()) {
                                listOf(ParsedYarnInfo(fiber = parsed.yarnText))
                            } else {
                                form.yarnItems
                            }
                        },
                        yarnText = parsed.resolvedYarnText().ifBlank { form.yarnText },
                        gaugeText = parsed.gaugeText.ifBlank { form.gaugeText },
                        sizes = parsed.sizes.ifEmpty { form.sizes },
                        structurePoints = parsed.structurePoints.ifEmpty {
                            // When no points are parsed, the notes are split into trimmed
                            // non-empty lines. Only if that is also empty does the form's old
                            // value remain.
                            parsed.structureNotes
                                .lines()
                                .map { it.trim() }
                                .filter { it.isNotEmpty() }
                        }.ifEmpty { form.structurePoints },
                        structureNotes = parsed.resolvedStructureNotes().ifBlank { form.structureNotes },
                        stitchTags = parsed.stitchTags.joinToString("、").ifBlank { form.stitchTags },
                    )
                }
                _step.value = PatternImportStep.Review
            }.onFailure { err ->
                _error.value = err.message ?: "整本识别失败"
            }
            // Runs after both success and failure, so busy is always reset once the block ends.
            _busy.value = false
        }
    }

    fun update(block: (PatternImportForm) -> PatternImportForm) {
        _form.update(block)
    }

    fun toggleColor(name: String) {
        _form.update { f ->
            val next = if (f.colorFamilies.contains(name)) {
                f.colorFamilies - name
            } else {
                f.colorFamilies + name
            }
            f.copy(colorFamilies = next)
        }
    }

    fun toggleAudience(audience: PatternAudience) {
        _form.update { f ->
            val next = if (f.audience.contains(audience)) {
                f.audience - audience
            } else {
                f.audience + audience
            }
            f.copy(audience = next)
        }
    }

    fun setDifficultyStars(stars: Int) {
        // Stars are kept within 0–3 before being turned into a difficulty.
        _form.update { it.copy(difficultyStars = stars.coerceIn(0, 3)) }
    }

    /** 封面 / 参考照片 */
    fun addImageFromUri(uri: String) {
        addImages(listOf(uri))
    }

    fun addImages(uris: List<String>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _error.value = null
            // Each URI is imported on its own. A failure sets the error but the loop continues,
            // and a later failure replaces an earlier message.
            for ((index, uri) in uris.withIndex()) {
                runCatching {
                    withContext(Dispatchers.IO) {
                        val displayName = fileStore.resolveDisplayName(uri)
                        // A name without a dot gives an empty extension, and a null name gives
                        // null. Both fall back to "jpg", as does any extension outside the list.
                        val ext = displayName?.substringAfterLast('.', "")
                            ?.lowercase()
                            ?.takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif", "heic") }
                            ?: "jpg"
                        // The pattern id, the current time and the position in the batch keep
                        // names distinct across patterns, successive imports and one batch.
                        val name = "pattern_${_form.value.id}_${currentTimeMillis()}_$index.$ext"
                        val imported = fileStore.importFile(uri, "patterns", name)
                        imported.absolutePath
                    }
                }.onSuccess { path ->
                    _form.update { f ->
                        f.copy(
                            imagePaths = f.imagePaths + path,
                            coverImagePath = f.coverImagePath ?: path,
                        )
                    }
                }.onFailure { err ->
                    _error.value = err.message ?: "图片导入失败"
                }
            }
        }
    }

    fun removeImage(path: String) {
        _form.update { f ->
            val next = f.imagePaths - path
            // Removing the cover promotes the first remaining image, or null when none are left.
            val cover = if (f.coverImagePath == path) next.firstOrNull() else f.coverImagePath
            f.copy(imagePaths = next, coverImagePath = cover)
        }
        // The file is deleted even if the path was not in the list.
        fileStore.deleteIfExists(path)
    }

    fun setCoverImage(path: String) {
        // Paths not already in imagePaths are ignored.
        if (_form.value.imagePaths.contains(path)) {
            _form.update { it.copy(coverImagePath = path) }
        }
    }

    /** 从已保存的图解重新读取图片列表与封面 */
    fun reloadImagesFromDb() {
        viewModelScope.launch {
            val id = _form.value.id
            if (id.isBlank()) return@launch
            // A blank id or a pattern not yet stored leaves the form unchanged.
            val pattern = patternRepo.getById(id) ?: return@launch
            _form.update {
                it.copy(imagePaths = pattern.imagePaths, coverImagePath = pattern.coverImagePath)
            }
        }
    }

    /** 先将当前表单保存为草稿，再回调是否成功 */
    fun persistDraftForCrop(onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // fromConfirm is false, so the import draft is kept and saved stays false, letting the
            // flow resume after cropping.
            val ok = runCatching { upsertCurrent(asDraft = true, fromConfirm = false) }.isSuccess
            if (!ok) {
                // An earlier, more specific error message is not overwritten.
                _error.value = _error.value ?: "无法打开图解选取"
            }
            onDone(ok)
        }
    }

    fun save(asDraft: Boolean = false) {
        viewModelScope.launch {
            runCatching { upsertCurrent(asDraft = asDraft, fromConfirm = true) }
                .onFailure { err ->
                    _error.value = err.message ?: "保存失败"
                }
        }
    }

    /** @param fromConfirm 为 true 时在保存后清理导入草稿并标记已保存 */
    private suspend fun upsertCurrent(asDraft: Boolean, fromConfirm: Boolean) {
        val form = _form.value
        // A draft may be saved without a title and gets the placeholder. A full save throws, and
        // the message reaches the error flow through save().
        val title = form.title.trim().ifBlank {
            if (asDraft) "未命名图解" else error("请填写图解名称")
        }
        if (form.pdfPath.isBlank()) error("缺少 PDF")
        val now = currentTimeMillis()

        // Blank yarn items are left out of the structured lines. The summary falls back to the
        // free-text yarn field when no item yields a line.
        val yarnLines = form.yarnItems
            .filter { !it.isBlank }
            .map { it.toLineRequirement() }
        val yarnSummary = form.yarnItems
            .map { it.summaryLine() }
            .filter { it.isNotBlank() }
            .joinToString("\n")
            .ifBlank { form.yarnText.trim() }
        val structureNotes = form.structurePoints
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
            .ifBlank { form.structureNotes.trim() }

        // Only the first weight that matches a YarnWeight name, ignoring case, is used.
        // Unrecognised labels never become a hint.
        val weightHint = form.yarnItems
            .map { it.weight.trim() }
            .firstOrNull { raw ->
                YarnWeight.entries.any { it.name.equals(raw, ignoreCase = true) }
            }
            ?.let { YarnWeight.fromStorage(it) }
        // Only the first number followed by g or 克 in each quantity is counted. "200g", "1.5 克"
        // and "3 skeins" sum to 201.5. A total of 0 is stored as null.
        val totalGrams = form.yarnItems
            .mapNotNull { Regex("""(\d+(?:\.\d+)?)\s*(?:g|克)""").find(it.quantity)?.groupValues?.getOrNull(1)?.toDoubleOrNull() }
            .sum()
            .takeIf { it > 0.0 }
        val requirements = YarnRequirements(
            weight = weightHint,
            fiberKeywords = form.yarnItems.map { it.fiber }.filter { it.isNotBlank() },
            gramsApprox = totalGrams,
            text = yarnSummary,
            yarns = yarnLines,
        )

        val pattern = Pattern(
            id = form.id,
            title = title,
            pdfPath = form.pdfPath,
            pdfDisplayName = draft.pdfDisplayName.trim().ifBlank { null },
            style = form.style.trim().ifBlank { null },
            designer = form.designer.trim().ifBlank { null },
            colorTags = form.colorFamilies.joinToString(",").ifBlank { null },
            season = form.season,
            audience = form.audience,
            difficulty = PatternDifficulty.fromStars(form.difficultyStars),
            knittedBefore = form.knittedBefore,
            yarnRequirementsJson = YarnRequirementsParser.toJson(requirements),
            stitchTags = form.stitchTags.trim().ifBlank { null },
            structureNotes = structureNotes.ifBlank { null },
            sizesJson = PatternSizesParser.toJson(
                form.sizes.filter { !(it.label.isBlank() && it.measure.isBlank() && it.value.isBlank()) },
            ),
            gaugeText = form.gaugeText.trim().ifBlank { null },
            imagePaths = form.imagePaths,
            coverImagePath = form.coverImagePath,
            resourcesJson = PatternResourcesParser.toJson(
                PatternResourcesParser.extractFromOcrText(
                    listOf(structureNotes, form.stitchTags, yarnSummary).joinToString("\n"),
                ),
            ),
            isDraft = asDraft,
            createdAt = form.createdAt,
            updatedAt = now,
        )
        patternRepo.upsert(pattern)

        // Only confirmed saves clear the import draft. A saved value of true is a one-shot signal
        // reset by consumeSaved.
        if (fromConfirm) {
            draft.clear()
            _saved.value = true
        }
    }
}

/** 将解析得到的风格字符串归一到预设名（精确或包含匹配），否则截取前 24 个字符 */
internal fun normalizeParsedStyle(raw: String): String {
    val t = raw.trim()
    if (t.isEmpty()) return ""
    // The first preset in list order that matches wins, so list order settles overlapping names.
    PatternStylePresets.ALL.forEach { s ->
        if (t == s || t.contains(s)) return s
    }
    return t.take(24)
}

/** 将解析得到的颜色名尽量映射到色库中文名，否则截取原文前 12 个字符；去重后最多保留 6 个 */
internal fun normalizeParsedColors(raw: List<String>): List<String> {
    val names = raw.map { it.trim() }.filter { it.isNotEmpty() }
    // An exact name beats a two-way substring match.
    val mapped = names.map { n ->
        YarnColorPalette.findByName(n)?.nameZh
            ?: YarnColorPalette.ALL.firstOrNull { c -> n.contains(c.nameZh) || c.nameZh.contains(n) }?.nameZh
            ?: n.take(12)
    }.distinct().take(6)
    return mapped
}
