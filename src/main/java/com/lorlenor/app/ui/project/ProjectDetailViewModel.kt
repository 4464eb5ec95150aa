/*
 * Loads one project's screen state into state flows: the project, its pattern, yarns, timeline,
 * bookmarks, size labels and body profiles. From these it derives a body-versus-pattern
 * measurement table and a knitting summary. refresh is the hub: init and every repository-writing
 * setter call it. It reloads everything, rebuilds the size diffs, and compares timeline stamps
 * from before and after the reload to decide whether the summary must be regenerated. The summary
 * comes from the DeepSeek client when it is enabled, otherwise from local text, and each automatic
 * generation cancels the previous one.
 */
package com.lorlenor.app.ui.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectBookmark
import com.lorlenor.shared.domain.model.ProjectBookmarkStore
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.repository.BodyMeasurementRepository
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.DeepSeekChatClient
import com.lorlenor.shared.domain.service.PatternSizesParser
import com.lorlenor.shared.domain.service.SizeNumberHighlighter
import com.lorlenor.shared.platform.currentTimeMillis
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Change stamp for a timeline entry, built by XOR-ing its timestamp, its progress (null counts as
 * 0) and the hash of its note. refresh compares lists of id-and-stamp pairs to decide whether the
 * timeline changed.
 */
internal fun ProjectTimelineEntry.updatedStamp(): Long = entryAt xor (progressPercent ?: 0).toLong() xor note.hashCode().toLong()

/**
 * 项目详情：时间线、里程碑书签、**身材对照尺码**、**DeepSeek 编织总结（时间线变更自动刷新）**。
 */
class ProjectDetailViewModel(
    private val projectRepo: ProjectRepository,
    private val patternRepo: PatternRepository,
    private val yarnRepo: YarnRepository,
    private val bodyRepo: BodyMeasurementRepository,
    private val deepSeek: DeepSeekChatClient,
    private val bookmarkStore: ProjectBookmarkStore,
    private val projectId: String,
) : ViewModel() {

    // Null before the first load and whenever the id is not found. recomputeSizeDiffs and
    // regenerateAiSummary do nothing while it is null.
    private val _project = MutableStateFlow<Project?>(null)
    val project: StateFlow<Project?> = _project.asStateFlow()

    private val _pattern = MutableStateFlow<Pattern?>(null)
    val pattern: StateFlow<Pattern?> = _pattern.asStateFlow()

    // Holds only yarn ids that still resolve in the yarn repository, in the project's yarnIds
    // order.
    private val _yarns = MutableStateFlow<List<Yarn>>(emptyList())
    val yarns: StateFlow<List<Yarn>> = _yarns.asStateFlow()

    // Kept in ascending entryAt order. Its value before each reload is the baseline for detecting
    // timeline changes.
    private val _timeline = MutableStateFlow<List<ProjectTimelineEntry>>(emptyList())
    val timeline: StateFlow<List<ProjectTimelineEntry>> = _timeline.asStateFlow()

    private val _bookmarks = MutableStateFlow<List<ProjectBookmark>>(emptyList())
    val bookmarks: StateFlow<List<ProjectBookmark>> = _bookmarks.asStateFlow()

    // Labels parsed from the pattern's sizesJson and ordered by SizeNumberHighlighter. When the
    // project has no pattern, the parser receives null.
    private val _availableSizeLabels = MutableStateFlow<List<String>>(emptyList())
    val availableSizeLabels: StateFlow<List<String>> = _availableSizeLabels.asStateFlow()

    private val _bodyProfiles = MutableStateFlow<List<BodyMeasurement>>(emptyList())
    val bodyProfiles: StateFlow<List<BodyMeasurement>> = _bodyProfiles.asStateFlow()

    /** 选中的身材档案，切换后保存为当前档案，重进时恢复 */
    private val _selectedBodyId = MutableStateFlow<String?>(null)
    val selectedBodyId: StateFlow<String?> = _selectedBodyId.asStateFlow()

    // One row for each of the six measurements where the body or the pattern has a value.
    // recomputeSizeDiffs rebuilds the whole list each time.
    private val _sizeDiffs = MutableStateFlow<List<SizeDiffRow>>(emptyList())
    val sizeDiffs: StateFlow<List<SizeDiffRow>> = _sizeDiffs.asStateFlow()

    // Null means not generated yet, cleared after a timeline change, or no timeline at all.
    // maybeRefreshAiSummary treats null as a request to generate.
    private val _aiSummary = MutableStateFlow<String?>(null)
    val aiSummary: StateFlow<String?> = _aiSummary.asStateFlow()

    // Set to true only around a DeepSeek request. maybeRefreshAiSummary also reads it to decide
    // whether an existing summary may be kept.
    private val _aiLoading = MutableStateFlow(false)
    val aiLoading: StateFlow<Boolean> = _aiLoading.asStateFlow()

    // Handle of the latest automatic generation, cancelled before the next one starts.
    // regenerateAiSummary does not go through it.
    private var aiSummaryJob: Job? = null

    // State starts loading as soon as the view model exists, so callers need not call refresh
    // first.
    init {
        refresh()
    }

    // Each call launches its own coroutine. The setters call it after their write finishes, so the
    // UI shows repository state.
    fun refresh() {
        viewModelScope.launch {
            // Bookmarks load before the project lookup, so they update even when the project is
            // missing.
            _bookmarks.value = bookmarkStore.listByProject(projectId)
            // A missing project clears only _project and stops; every other flow keeps its
            // previous value.
            val p = projectRepo.getById(projectId) ?: run {
                _project.value = null
                return@launch
            }
            _project.value = p
            // A project with no patternId leaves the pattern null, which in turn yields no size
            // labels.
            val pattern = p.patternId?.let { patternRepo.getById(it) }
            _pattern.value = pattern
            val list = p.yarnIds.mapNotNull { yarnRepo.getById(it) }
            _yarns.value = list
            val sizes = PatternSizesParser.parse(pattern?.sizesJson)
            _availableSizeLabels.value = SizeNumberHighlighter.orderedLabels(sizes)

            val timelineDesc = projectRepo.listTimeline(projectId)
            // Sorted ascending so that the summary code can treat first as the earliest entry and
            // last as the latest.
            val timelineAsc = timelineDesc.sortedBy { it.entryAt }
            // Snapshot taken before the timeline is replaced. On the first load it is empty, so
            // any non-empty timeline counts as changed.
            val prevIds = _timeline.value.map { it.id to it.updatedStamp() }
            _timeline.value = timelineAsc

            val bodies = bodyRepo.listAll()
            _bodyProfiles.value = bodies
            // The selection is filled only when none is set, so a profile chosen with
            // selectBodyProfile survives later refreshes. With no stored active id it falls back
            // to the first profile.
            if (_selectedBodyId.value == null) {
                _selectedBodyId.value = bodyRepo.getActiveId() ?: bodies.firstOrNull()?.id
            }

            // Runs only after the project, pattern and body profiles are set, because it reads
            // them back from the state flows.
            recomputeSizeDiffs()

            val nextIds = timelineAsc.map { it.id to it.updatedStamp() }
            // Compares the whole ordered lists, so an added, removed or re-stamped entry counts as
            // a change. For example, a new check-in turns two pairs into three.
            val timelineChanged = prevIds != nextIds
            if (timelineChanged) {
                // Clearing the summary is what makes maybeRefreshAiSummary generate a new one;
                // otherwise the old summary would be kept.
                _aiSummary.value = null
            }

            // 无时间线不请求；有记录且总结为空时自动请求；编辑后自动重算
            maybeRefreshAiSummary(p, timelineAsc)
        }
    }

    // The selection changes at once. Persisting the active id and rebuilding the diffs happen in a
    // coroutine, without a full refresh.
    fun selectBodyProfile(id: String) {
        _selectedBodyId.value = id
        viewModelScope.launch {
            bodyRepo.setActiveId(id)
            recomputeSizeDiffs()
        }
    }

    /** 保存主尺码并刷新 */
    fun setSelectedSizeLabel(label: String) {
        // Reads the project fresh from the repository rather than from _project, and stamps a new
        // updatedAt. A missing project makes the call a no-op.
        viewModelScope.launch {
            val cur = projectRepo.getById(projectId) ?: return@launch
            projectRepo.upsert(
                cur.copy(
                    selectedSizeLabel = label,
                    updatedAt = currentTimeMillis(),
                ),
            )
            // The reload rebuilds the size diffs, which are now filtered to the new label.
            refresh()
        }
    }

    fun setStatus(status: ProjectStatus) {
        viewModelScope.launch {
            projectRepo.updateStatus(projectId, status)
            // The write and the refresh share one coroutine, so the reload always sees the
            // finished update; the other setters follow the same pattern.
            refresh()
        }
    }

    fun setSatisfaction(stars: Int) {
        viewModelScope.launch {
            projectRepo.updateSatisfaction(projectId, stars)
            refresh()
        }
    }

    fun setYarnUsedGrams(yarnId: String, usedGrams: Double?) {
        viewModelScope.launch {
            projectRepo.setYarnUsedGrams(projectId, yarnId, usedGrams)
            refresh()
        }
    }

    /** 进度限制在 0～100 */
    fun updateProgress(percent: Int?) {
        viewModelScope.launch {
            // Null passes through unchanged; for example, 130 is stored as 100 and -5 as 0.
            projectRepo.updateProgress(projectId, percent?.coerceIn(0, 100))
            refresh()
        }
    }

    /** 用户主动重新生成；默认 [refresh] 已在总结为空时自动拉取。 */
    fun regenerateAiSummary() {
        // Generates in its own coroutine instead of through aiSummaryJob, so a running automatic
        // generation is not cancelled.
        viewModelScope.launch {
            val p = _project.value ?: return@launch
            val tl = _timeline.value
            // Clearing first leaves the UI with no summary while the new one is generated.
            _aiSummary.value = null
            generateAiSummary(p, tl)
        }
    }

    // ---------- 尺码 diff ----------

    private suspend fun recomputeSizeDiffs() {
        // Without a loaded project no rows are built, and the previous diffs stay.
        val p = _project.value ?: return
        val pattern = _pattern.value
        // The profile is looked up in the loaded list. If no id is selected or the id is not
        // found, bodyRepo.get() supplies the profile, and a null result leaves only pattern
        // values.
        val body = _selectedBodyId.value?.let { id ->
            _bodyProfiles.value.find { it.id == id }
        } ?: bodyRepo.get()
        val sizes = PatternSizesParser.parse(pattern?.sizesJson)
        val sel = p.selectedSizeLabel
        // With no main size label, the entries of every size are searched, so the first match
        // across all sizes wins. With a label, only entries whose label equals it ignoring case
        // are kept, so "m" matches "M".
        val row = if (sel.isNullOrBlank()) sizes else sizes.filter { it.label.equals(sel, ignoreCase = true) }
        val out = mutableListOf<SizeDiffRow>()
        fun patternVal(keys: List<String>): Double? {
            // Keys are tried in order, the most specific first; for each, the first entry in row
            // order whose measure contains it wins. So the broad "长" is tried only after "衣长".
            val hit = keys.firstNotNullOfOrNull { k -> row.firstOrNull { e -> e.measure.contains(k) } }
            // Only the first number in the entry's value is used.
            return parseCm(hit?.value)
        }
        fun add(measure: String, bodyVal: Double?, keys: List<String>) {
            val pv = patternVal(keys)
            // A measurement with neither a body value nor a pattern value gets no row.
            if (bodyVal == null && pv == null) return
            // The delta is pattern minus body: pattern 96 and body 88 give "+8.0", while body 90
            // and pattern 88.5 give "-1.5", with the minus sign coming from format. If either side
            // is missing, the delta is a dash.
            val diff = if (bodyVal != null && pv != null) {
                val d = pv - bodyVal
                "${if (d > 0) "+" else ""}${"%.1f".format(d)}"
            } else {
                "—"
            }
            out.add(
                SizeDiffRow(
                    measure = measure,
                    bodyCm = bodyVal?.let { "%.1f".format(it) } ?: "—",
                    patternCm = pv?.let { "%.1f".format(it) } ?: "—",
                    deltaCm = diff,
                ),
            )
        }
        // Each body field is paired with substrings to look for in the pattern's measure names.
        // The order of these six calls fixes the row order.
        add("胸围", body?.bust, listOf("胸", "bust"))
        add("腰围", body?.waist, listOf("腰"))
        add("臀围", body?.hip, listOf("臀"))
        add("衣长", body?.backLength, listOf("衣长", "身长", "长"))
        add("肩宽", body?.shoulder, listOf("肩"))
        add("袖长", body?.armLength, listOf("袖"))
        // Assigned in one step, so observers never see a partly built list.
        _sizeDiffs.value = out
    }

    // Takes the first decimal number in the text and ignores units and anything after it. For
    // example, "约 92.5 cm" gives 92.5 and "88-92" gives 88, while blank text or text without
    // digits gives null.
    private fun parseCm(raw: String?): Double? {
        if (raw.isNullOrBlank()) return null
        val m = Regex("(\\d+(?:\\.\\d+)?)").find(raw) ?: return null
        return m.groupValues.getOrNull(1)?.toDoubleOrNull()
    }

    // ---------- AI 总结（时间线变更 → 自动重算） ----------

    private fun maybeRefreshAiSummary(project: Project, timelineAsc: List<ProjectTimelineEntry>) {
        // An empty timeline clears the summary without sending any request.
        if (timelineAsc.isEmpty()) {
            _aiSummary.value = null
            return
        }
        // 已有总结且未在生成中则保留；时间线 id/更新时间变了会在 refresh 里先被清空
        if (_aiSummary.value != null && !_aiLoading.value) return
        // Cancelling first keeps two automatic generations from racing to write the summary.
        aiSummaryJob?.cancel()
        aiSummaryJob = viewModelScope.launch {
            generateAiSummary(project, timelineAsc)
        }
    }

    private suspend fun generateAiSummary(
        project: Project,
        timelineAsc: List<ProjectTimelineEntry>,
    ) {
        // Checked again because regenerateAiSummary skips maybeRefreshAiSummary, and first() and
        // last() below throw on an empty list.
        if (timelineAsc.isEmpty()) {
            _aiSummary.value = null
            return
        }
        // With the client disabled, the local text is used and the loading flag is never set.
        if (!deepSeek.isEnabled()) {
            _aiSummary.value = localFallbackSummary(project, timelineAsc)
            return
        }
        _aiLoading.value = true
        val startedAt = timelineAsc.first().entryAt
        val last = timelineAsc.last()
        // Whole days from the first entry to the last, floored at 0. For example, entries 50 hours
        // apart give 2, which the prompt shows as a span of 3 days.
        val elapsedDays = TimeUnit.MILLISECONDS.toDays(last.entryAt - startedAt).toInt().coerceAtLeast(0)
        // Whole days from the last entry to now, truncated, so 30 hours ago gives 1.
        val daysSinceLast = TimeUnit.MILLISECONDS.toDays(currentTimeMillis() - last.entryAt).toInt()
        // 提示词：一两句、不展开细节
        val system = """
你是线外 App 的编织搭子。用极简中文写编织小结，控制在 40～70 字。
一两句话即可：点明进度与节奏；完成则一句夸奖；久未打卡则轻轻提醒。
不要 markdown、不要列表、不要展开讲用线细节。
        """.trim()
        // Progress comes from the project's own value, then the latest entry's, then 0. Only the
        // last five entries are listed, each labelled by its day offset from the first entry, with
        // its note cut to 40 characters.
        val user = """
            项目：${project.name}｜${project.status.labelZh()}｜进度 ${project.progressPercent ?: last.progressPercent ?: 0}%
            打卡 ${timelineAsc.size} 次，跨度约 ${elapsedDays + 1} 天，距上次 $daysSinceLast 天
            最近记录：
            ${timelineAsc.takeLast(5).joinToString("\n") {
                "${checkInDayLabel(startedAt, it.entryAt)} ${it.progressPercent ?: 0}%：${it.note.take(40)}"
            }}
        """.trimIndent()
        val r = deepSeek.chat(system, user, temperature = 0.7)
        // A failed request falls back to the local text, so an enabled client still ends with a
        // summary.
        _aiSummary.value = r.getOrElse { localFallbackSummary(project, timelineAsc) }
        _aiLoading.value = false
    }

    // Unlike the other actions this runs synchronously on the caller's thread, and it reloads only
    // the bookmark list, not the whole screen.
    fun renameBookmark(id: String, name: String) {
        bookmarkStore.rename(id, name)
        _bookmarks.value = bookmarkStore.listByProject(projectId)
    }

    fun removeBookmark(id: String) {
        bookmarkStore.delete(id)
        _bookmarks.value = bookmarkStore.listByProject(projectId)
    }

    // Callers pass a non-empty timeline, since first() and last() are used.
    private fun localFallbackSummary(project: Project, timelineAsc: List<ProjectTimelineEntry>): String {
        val startedAt = timelineAsc.first().entryAt
        val last = timelineAsc.last()
        // Unlike the prompt's span, this is not floored and gets no +1, so entries all on one day
        // read as 0 days.
        val elapsed = TimeUnit.MILLISECONDS.toDays(last.entryAt - startedAt).toInt()
        val days = TimeUnit.MILLISECONDS.toDays(currentTimeMillis() - last.entryAt).toInt()
        val pct = project.progressPercent ?: last.progressPercent ?: 0
        return buildString {
            append("「${project.name}」打卡 ${timelineAsc.size} 次，跨度约 $elapsed 天，进度 $pct%。")
            // Completion means 100% progress or Completed status. Otherwise 14 or more idle days,
            // for example 20, gives the shelving hint, and fewer gives encouragement.
            if (pct < 100 && project.status != ProjectStatus.Completed) {
                if (days >= 14) append(" 已 $days 天未动，可先搁置或拆了重来。")
                else append(" 继续一点点推进就好。")
            } else append(" 完成啦，收线拍照留念。")
        }
    }

    companion object {
        /**
         * generateAiSummary uses this to prefix each listed entry with its day offset from the
         * first check-in.
         */
        fun checkInDayLabel(startAt: Long, entryAt: Long): String {
            val dayIndex = TimeUnit.MILLISECONDS
                .toDays(entryAt - startAt)
                .toInt()
                .coerceAtLeast(0)
            // Whole elapsed days, truncated and floored at 0: same day gives "Day0", 36 hours
            // later gives toDays = 1, so "Day1". A negative gap also gives "Day0".
            return "Day$dayIndex"
        }
    }
}
