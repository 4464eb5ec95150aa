/*
 * Loads one project with its pattern and yarns, builds editable share text from them with
 * ShareTemplates, and hands that text to the platform share sheet. The init coroutine fills
 * project, pattern and yarns before the text. The regenerate function reuses the cached pattern
 * and yarns but refetches the timeline, so it does nothing until the project has loaded.
 */
package com.lorlenor.app.ui.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.ShareTemplates
import com.lorlenor.shared.platform.ShareSheet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProjectXiaohongshuShareViewModel(
    private val projectRepo: ProjectRepository,
    private val patternRepo: PatternRepository,
    private val yarnRepo: YarnRepository,
    private val shareSheet: ShareSheet,
    private val projectId: String,
) : ViewModel() {

    private val _project = MutableStateFlow<Project?>(null)
    val project: StateFlow<Project?> = _project.asStateFlow()

    private val _pattern = MutableStateFlow<Pattern?>(null)
    val pattern: StateFlow<Pattern?> = _pattern.asStateFlow()

    private val _yarns = MutableStateFlow<List<Yarn>>(emptyList())
    val yarns: StateFlow<List<Yarn>> = _yarns.asStateFlow()

    private val _shareText = MutableStateFlow("")
    val shareText: StateFlow<String> = _shareText.asStateFlow()

    init {
        viewModelScope.launch {
            val p = projectRepo.getById(projectId)
            _project.value = p
            // A missing project leaves pattern, yarns and text at their empty defaults.
            if (p == null) return@launch

            // The pattern is looked up only when the project references one; otherwise pat stays
            // null.
            val pat = p.patternId?.let { patternRepo.getById(it) }
            _pattern.value = pat

            val yl = mutableListOf<Yarn>()
            // Ids whose yarn is not found are dropped, so yl can be shorter than yarnIds.
            for (yid in p.yarnIds) {
                yarnRepo.getById(yid)?.let { yl.add(it) }
            }
            _yarns.value = yl

            // The entry with the greatest entryAt is used; an empty timeline gives null.
            val latestTimeline = projectRepo.listTimeline(projectId).maxByOrNull { it.entryAt }
            _shareText.value = ShareTemplates.xiaohongshuProject(p, pat, yl, latestTimeline)
        }
    }

    fun setShareText(value: String) {
        _shareText.value = value
    }

    fun regenerate() {
        viewModelScope.launch {
            val p = _project.value ?: return@launch
            // The timeline is refetched so new entries appear; any text the user set through
            // setShareText is overwritten.
            val latestTimeline = projectRepo.listTimeline(projectId).maxByOrNull { it.entryAt }
            val pat = _pattern.value
            val yl = _yarns.value
            _shareText.value = ShareTemplates.xiaohongshuProject(p, pat, yl, latestTimeline)
        }
    }

    fun share() {
        val text = _shareText.value
        // Blank or whitespace-only text is not shared.
        if (text.isBlank()) return
        shareSheet.shareText(text, "小红书分享")
    }
}
