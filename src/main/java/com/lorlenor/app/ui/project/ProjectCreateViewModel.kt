/*
 * Drives a three-step flow for creating a knitting project: choosing a pattern, choosing one or
 * more yarns, then entering needle size, strands, gauge, cast-on and row counts before saving.
 * Each input lives in a private MutableStateFlow that is exposed read-only, and the pattern and
 * yarn lists are filtered live by combining repository flows with the search text. Selecting a
 * pattern reloads its size labels and schematic context, and selecting yarns fills blank gauge
 * fields from the first selected yarn. smartAdjust derives the cast-on count, row count and size
 * summary from the gauge, a body profile and the pattern's size table. create writes the Project,
 * then copies the pattern's existing images into a timeline entry.
 */
package com.lorlenor.app.ui.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.ui.pattern.SchematicKnitContext
import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.model.PatternUploadStatus
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.repository.BodyMeasurementRepository
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.PatternSizesParser
import com.lorlenor.shared.domain.service.ProjectSmartAdjust
import com.lorlenor.shared.domain.service.SizeNumberHighlighter
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor ids seed the flow: a non-blank initialPatternId locks the pattern and starts at
 * step 1, and initialYarnIds takes priority over initialYarnId whenever it holds any non-blank
 * entry.
 */
class ProjectCreateViewModel(
    private val projectRepo: ProjectRepository,
    private val patternRepo: PatternRepository,
    private val yarnRepo: YarnRepository,
    private val bodyRepo: BodyMeasurementRepository,
    internal val fileStore: AppFileStore,
    initialPatternId: String?,
    initialYarnId: String? = null,
    initialYarnIds: List<String> = emptyList(),
) : ViewModel() {
    /** 0=选图解, 1=选材料, 2=密度与尺寸 */
    private val _step = MutableStateFlow(0)
    /**
     * Step only ever holds 0, 1 or 2; nextStep, prevStep and goToStep keep it in that range, and
     * the lower bound rises to 1 when patternLocked is true.
     */
    val step = _step.asStateFlow()

    private val _patternSearch = MutableStateFlow("")
    val patternSearch = _patternSearch.asStateFlow()
    private val _yarnSearch = MutableStateFlow("")
    val yarnSearch = _yarnSearch.asStateFlow()

    /**
     * Patterns still pending upload are dropped after NonDraftPatternsFlow is applied;
     * WhileSubscribed(5000) keeps the upstream collected for five seconds after the last
     * subscriber leaves.
     */
    private val allPatterns = NonDraftPatternsFlow(patternRepo.observeAll())
        .map { list -> list.filter { it.uploadStatus != PatternUploadStatus.PendingUpload } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private val allYarns = ActiveYarnsFlow(yarnRepo.observeAll())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Search is case-insensitive, and a blank or whitespace-only query returns the whole list; a
     * pattern matches on its title, sourceName or style, and a null style never matches.
     */
    val patterns: StateFlow<List<Pattern>> = combine(allPatterns, _patternSearch) { list, q ->
        if (q.isBlank()) list else list.filter {
            it.title.contains(q, true) ||
                it.sourceName.contains(q, true) ||
                (it.style?.contains(q, true) == true)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Yarns follow the same rule on name or brand, and a null brand never matches.
     */
    val yarns: StateFlow<List<Yarn>> = combine(allYarns, _yarnSearch) { list, q ->
        if (q.isBlank()) list else list.filter {
            it.name.contains(q, true) || (it.brand?.contains(q, true) == true)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _selectedPatternId = MutableStateFlow(initialPatternId)
    val selectedPatternId = _selectedPatternId.asStateFlow()
    /** 多选线材 */
    private val _selectedYarnIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Kept as a Set, so duplicates are impossible; the earliest yarn still selected is the one
     * prefillGaugeFromYarn reads.
     */
    val selectedYarnIds = _selectedYarnIds.asStateFlow()

    /**
     * Numeric inputs are held as raw text so partial typing survives; only smartAdjust and create
     * parse them, and text that does not parse becomes null there.
     */
    private val _needleMm = MutableStateFlow("")
    val needleMm = _needleMm.asStateFlow()
    /**
     * Strands starts at "1", so a project saved without touching this field records one strand.
     */
    private val _strands = MutableStateFlow("1")
    val strands = _strands.asStateFlow()
    private val _gaugeStitches = MutableStateFlow("")
    val gaugeStitches = _gaugeStitches.asStateFlow()
    private val _gaugeRows = MutableStateFlow("")
    val gaugeRows = _gaugeRows.asStateFlow()
    private val _castOn = MutableStateFlow("")
    val castOn = _castOn.asStateFlow()
    private val _knitRows = MutableStateFlow("")
    val knitRows = _knitRows.asStateFlow()

    /** 各尺码尺寸摘要（解析图解尺码表；与起针/行数推算同源） */
    private val _diagramSizes = MutableStateFlow<List<PatternSizeEntry>>(emptyList())
    val diagramSizes = _diagramSizes.asStateFlow()

    /** 带入时图解的分类与风格标签 */
    private val _schematicKnit = MutableStateFlow(SchematicKnitContext())
    val schematicKnit = _schematicKnit.asStateFlow()

    private val _adjustNote = MutableStateFlow<String?>(null)
    val adjustNote = _adjustNote.asStateFlow()

    /** 参照尺码 */
    private val _selectedSizeLabel = MutableStateFlow<String?>(null)
    val selectedSizeLabel = _selectedSizeLabel.asStateFlow()
    private val _availableSizeLabels = MutableStateFlow<List<String>>(emptyList())
    val availableSizeLabels = _availableSizeLabels.asStateFlow()

    private val _name = MutableStateFlow("")
    val name = _name.asStateFlow()
    private val _createdId = MutableStateFlow<String?>(null)
    val createdId = _createdId.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    /**
     * A plain cached copy of the chosen profile, not observable; init, selectBodyProfile,
     * reloadBodyProfiles and smartAdjust each keep it in step with selectedBodyProfileId.
     */
    private var body: BodyMeasurement? = null
    private val _bodyProfiles = MutableStateFlow<List<BodyMeasurement>>(emptyList())
    val bodyProfiles = _bodyProfiles.asStateFlow()
    private val _selectedBodyProfileId = MutableStateFlow<String?>(null)
    val selectedBodyProfileId = _selectedBodyProfileId.asStateFlow()

    /** 从图解页带入时为 true，步骤下限为第 2 步。 */
    val patternLocked: Boolean = !initialPatternId.isNullOrBlank()

    init {
        viewModelScope.launch {
            // The repository's active profile is chosen first, then the first profile in the list;
            // with no profiles, both the id and body stay null.
            val profiles = bodyRepo.listAll()
            _bodyProfiles.value = profiles
            val activeId = bodyRepo.getActiveId()
            val selected = profiles.firstOrNull { it.id == activeId } ?: profiles.firstOrNull()
            _selectedBodyProfileId.value = selected?.id
            body = selected
        }
        // For example, initialYarnIds ["", "a"] gives {"a"}; if every entry is blank, a non-blank
        // initialYarnId is used instead, and otherwise the set is empty.
        val preset = initialYarnIds.filter { it.isNotBlank() }.toSet()
            .ifEmpty { initialYarnId?.takeIf { it.isNotBlank() }?.let { setOf(it) } ?: emptySet() }
        if (preset.isNotEmpty()) {
            _selectedYarnIds.value = preset
            // The prefill runs in its own coroutine and only writes fields that are still blank,
            // so typed values are never overwritten.
            prefillGaugeFromYarn()
        }
        if (!initialPatternId.isNullOrBlank()) {
            // Step 0 is skipped because the pattern is fixed; the title is copied only into a name
            // that is still blank, so a name typed before the lookup finishes is kept.
            _step.value = 1
            viewModelScope.launch {
                val pattern = patternRepo.getById(initialPatternId)
                if (pattern != null && _name.value.isBlank()) {
                    _name.value = pattern.title
                }
                refreshSizeLabels(pattern)
                prefillGaugeFromYarn()
            }
        }
    }

    fun setPatternSearch(value: String) { _patternSearch.value = value }
    fun setYarnSearch(value: String) { _yarnSearch.value = value }

    fun selectPattern(id: String) {
        _selectedPatternId.value = id
        viewModelScope.launch {
            val pattern = patternRepo.getById(id)
            // Drops the result if another pattern was picked while this lookup ran, so a slow
            // older lookup cannot overwrite the newer pattern's name or sizes.
            if (_selectedPatternId.value != id) return@launch
            if (pattern != null && _name.value.isBlank()) {
                _name.value = pattern.title
            }
            refreshSizeLabels(pattern)
        }
    }

    private fun refreshSizeLabels(pattern: Pattern?) {
        val sizes = PatternSizesParser.parse(pattern?.sizesJson)
        val labels = SizeNumberHighlighter.orderedLabels(sizes)
        _availableSizeLabels.value = labels
        // The current size label is kept when the new list still contains it; otherwise it resets
        // to the first label, or to null when the list is empty.
        if (_selectedSizeLabel.value !in labels) {
            _selectedSizeLabel.value = labels.firstOrNull()
        }
        // A null pattern replaces diagramSizes only when they are empty, so sizes produced by
        // smartAdjust survive a failed lookup.
        if (_diagramSizes.value.isEmpty() || pattern != null) {
            _diagramSizes.value = sizes
        }
        // A null pattern resets every context field to empty text or an empty list, with
        // knittingMethod set to null.
        _schematicKnit.value = SchematicKnitContext(
            style = pattern?.style.orEmpty(),
            knittingMethod = pattern?.knittingMethod,
            gaugeText = pattern?.gaugeText.orEmpty(),
            stitchTags = pattern?.stitchTags.orEmpty(),
            structureNotes = pattern?.structureNotes.orEmpty(),
        )
    }

    fun selectSizeLabel(label: String) { _selectedSizeLabel.value = label }

    fun toggleYarn(id: String) {
        // Adds the id if it is absent and removes it if it is present; the prefill then reads
        // whichever yarn is now first, but still fills only blank fields.
        _selectedYarnIds.update { s -> if (id in s) s - id else s + id }
        prefillGaugeFromYarn()
    }

    private fun prefillGaugeFromYarn() {
        viewModelScope.launch {
            // An empty selection or a yarn that cannot be found ends the prefill without changing
            // anything.
            val yid = _selectedYarnIds.value.firstOrNull() ?: return@launch
            val y: Yarn? = yarnRepo.getById(yid)
            y ?: return@launch
            if (_gaugeStitches.value.isBlank()) y.gaugeStitches?.let { _gaugeStitches.value = it.toString() }
            if (_gaugeRows.value.isBlank()) y.gaugeRows?.let { _gaugeRows.value = it.toString() }
            if (_needleMm.value.isBlank()) y.gaugeNeedleMm?.let { _needleMm.value = it.toString() }
        }
    }

    fun setNeedleMm(value: String) { _needleMm.value = value }
    /**
     * Keeps digits only, at most two; for example "a12b3" becomes "12".
     */
    fun setStrands(value: String) { _strands.value = value.filter { it.isDigit() }.take(2) }
    fun setGaugeStitches(value: String) { _gaugeStitches.value = value }
    fun setGaugeRows(value: String) { _gaugeRows.value = value }
    /**
     * Digits only, so neither a sign nor a decimal point can be entered for cast-on or row counts.
     */
    fun setCastOn(value: String) { _castOn.value = value.filter { it.isDigit() } }
    fun setKnitRows(value: String) { _knitRows.value = value.filter { it.isDigit() } }
    fun setName(value: String) { _name.value = value }

    fun selectBodyProfile(id: String) {
        _selectedBodyProfileId.value = id
        // An id that is not in the loaded list sets body to null while the id itself stays
        // selected.
        body = _bodyProfiles.value.firstOrNull { it.id == id }
    }

    /** 刷新身体档案列表（当前选择仍存在时保留）。 */
    fun reloadBodyProfiles() {
        viewModelScope.launch {
            val profiles = bodyRepo.listAll()
            _bodyProfiles.value = profiles
            val current = _selectedBodyProfileId.value
            // A selection that still exists is kept and only its cached body is refreshed;
            // otherwise the same active-then-first fallback as init applies.
            if (current != null && profiles.any { it.id == current }) {
                body = profiles.firstOrNull { it.id == current }
                return@launch
            }
            val activeId = bodyRepo.getActiveId()
            val selected = profiles.firstOrNull { it.id == activeId } ?: profiles.firstOrNull()
            _selectedBodyProfileId.value = selected?.id
            body = selected
        }
    }

    fun smartAdjust() {
        viewModelScope.launch {
            // Both gauge values must parse as numbers; if either fails, an error is shown and no
            // other field changes.
            val sts = _gaugeStitches.value.toDoubleOrNull()
            val rows = _gaugeRows.value.toDoubleOrNull()
            if (sts == null || rows == null) {
                _error.value = "请先填写试片密度（针×行 /10cm）"
                return@launch
            }
            // The pattern is read fresh from the repository, so the size table is current rather
            // than the one cached by refreshSizeLabels.
            val pattern = _selectedPatternId.value?.let { patternRepo.getById(it) }
            val sizes = PatternSizesParser.parse(pattern?.sizesJson)
            // Bust is the first size entry whose measure contains the chest keyword and whose
            // value is non-blank; the first number in that value is taken, so "96.5cm" gives 96.5,
            // and a value with no digits gives null.
            val bust = sizes.firstOrNull { it.measure.contains("胸") && !it.value.isNullOrBlank() }
                ?.value?.let { Regex("(\\d+(?:\\.\\d+)?)").find(it)?.groupValues?.get(1)?.toDoubleOrNull() }
            // Length takes the first entry matching either length keyword, without the non-blank
            // check, so a blank value there yields null through the regex.
            val length = sizes.firstOrNull { it.measure.contains("衣长") || it.measure.contains("身长") }
                ?.value?.let { Regex("(\\d+(?:\\.\\d+)?)").find(it)?.groupValues?.get(1)?.toDoubleOrNull() }
            val bodyId = _selectedBodyProfileId.value
            // Profile lookup order: the selected id's entry in the loaded list, then
            // bodyRepo.get(), then the cached body; whatever is found also replaces the cache.
            val chosenBody = bodyId?.let { id -> _bodyProfiles.value.firstOrNull { it.id == id } }
                ?: bodyRepo.get()
                ?: body
            body = chosenBody
            val adjusted = ProjectSmartAdjust.compute(
                personalGaugeStitches = sts,
                personalGaugeRows = rows,
                body = body,
                patternBustCm = bust,
                patternLengthCm = length,
                strands = _strands.value.toIntOrNull(),
            )
            // The computed values overwrite the cast-on, rows, size summary and note even if the
            // user typed them earlier, and the error is cleared only after this succeeds.
            _castOn.value = adjusted.castOnStitches.toString()
            _knitRows.value = adjusted.knitRows.toString()
            _diagramSizes.value = adjusted.diagramSizes
            _adjustNote.value = adjusted.note
            _error.value = null
        }
    }

    fun nextStep() {
        // At step 2 nothing happens; each forward move requires the current step's choice to have
        // been made.
        when (_step.value) {
            0 -> {
                if (_selectedPatternId.value.isNullOrBlank()) { _error.value = "请选择图解"; return }
                _error.value = null
                _step.value = 1
            }
            1 -> {
                if (_selectedYarnIds.value.isEmpty()) { _error.value = "请至少选择一根线"; return }
                _error.value = null
                _step.value = 2
                // The gauge fields are filled on arrival at step 2 so the gauge screen shows the
                // yarn's values.
                prefillGaugeFromYarn()
            }
        }
    }

    fun prevStep() {
        // When locked at step 1, minStep is 1, so the call does nothing.
        val minStep = if (patternLocked) 1 else 0
        if (_step.value > minStep) {
            _error.value = null
            _step.value--
        }
    }

    fun canGoPrevStep(): Boolean {
        val minStep = if (patternLocked) 1 else 0
        return _step.value > minStep
    }

    fun goToStep(target: Int) {
        val minStep = if (patternLocked) 1 else 0
        // The target is clamped to the range from minStep to 2; for example, 0 becomes 1 when
        // locked, and 7 becomes 2. Moving backward skips validation, while moving forward checks
        // the pattern for any step from 1 up and the yarns for step 2, so a jump from 0 to 2
        // checks both.
        val clamped = target.coerceIn(minStep, 2)
        if (clamped == _step.value) return
        if (clamped > _step.value) {
            if (clamped >= 1 && _selectedPatternId.value.isNullOrBlank()) {
                _error.value = "请选择图解"
                return
            }
            if (clamped >= 2 && _selectedYarnIds.value.isEmpty()) {
                _error.value = "请至少选择一根线"
                return
            }
        }
        _error.value = null
        if (clamped == 2 && _step.value < 2) prefillGaugeFromYarn()
        _step.value = clamped
    }

    fun create(asDraft: Boolean = false) {
        viewModelScope.launch {
            val pid = _selectedPatternId.value
            // A draft skips both checks, so it may be saved with no pattern and no yarns.
            if (!asDraft && pid.isNullOrBlank()) { _error.value = "请选择图解"; return@launch }
            if (!asDraft && _selectedYarnIds.value.isEmpty()) { _error.value = "请至少选择一根线"; return@launch }
            val now = currentTimeMillis()
            val id = randomUuid()
            // The chosen body profile becomes the repository's active profile before the project
            // is written.
            _selectedBodyProfileId.value?.let { bodyRepo.setActiveId(it) }
            // Fallback title is looked up from the pattern repository by the selected id.
            val title = _name.value.trim().ifBlank {
                pid?.let { patternRepo.getById(it) }?.title ?: "未命名项目"
            }
            projectRepo.upsert(
                Project(
                    id = id,
                    name = title,
                    patternId = pid,
                    needleMm = _needleMm.value.toDoubleOrNull(),
                    strands = _strands.value.toIntOrNull(),
                    gaugeStitches = _gaugeStitches.value.toDoubleOrNull(),
                    gaugeRows = _gaugeRows.value.toDoubleOrNull(),
                    castOnStitches = _castOn.value.toIntOrNull(),
                    knitRows = _knitRows.value.toIntOrNull(),
                    selectedSizeLabel = _selectedSizeLabel.value,
                    status = ProjectStatus.Active,
                    progressPercent = null,
                    notes = _adjustNote.value,
                    yarnIds = _selectedYarnIds.value.toList(),
                    isDraft = asDraft,
                    createdAt = now,
                    updatedAt = now,
                ),
            )
            // createdId is set only after the project and any image timeline entry have been
            // written.
            inheritPatternImages(projectId = id, patternId = pid, now = now)
            _createdId.value = id
        }
    }

    /** 复制图解图片到项目，并记为一条时间线记录。 */
    private suspend fun inheritPatternImages(projectId: String, patternId: String?, now: Long) {
        if (patternId.isNullOrBlank()) return
        val pattern = patternRepo.getById(patternId) ?: return
        // Only non-blank paths whose files exist are copied, and the copy runs on the IO
        // dispatcher.
        val sources = pattern.imagePaths.filter { it.isNotBlank() && fileStore.fileExists(it) }
        if (sources.isEmpty()) return
        val copied = withContext(Dispatchers.IO) {
            copyPatternImages(sources, this@ProjectCreateViewModel, projectId)
        }
        // No timeline entry is written when nothing was copied.
        if (copied.isEmpty()) return
        // Logged without progress at the project's creation time.
        projectRepo.upsertTimelineEntry(
            ProjectTimelineEntry(
                id = randomUuid(),
                projectId = projectId,
                entryAt = now,
                progressPercent = null,
                statusSnapshot = ProjectStatus.Active,
                note = "来自图解",
                imagePaths = copied,
                createdAt = now,
            ),
        )
    }
}

/** Where the pattern came from: its PDF's display name, else the PDF's file name. */
internal val Pattern.sourceName: String
    get() = pdfDisplayName?.takeIf { it.isNotBlank() } ?: pdfPath.substringAfterLast('/')
