/*
 * Loads one pattern by id into observable state and, after each load, matches all unsold yarns
 * against the pattern's parsed yarn requirements and color tags. Setting a cover saves through the
 * repository and then reloads, so the pattern and matches follow the stored copy. Selection and
 * suggestion visibility live only in memory, while sharing and deletion act on the loaded pattern
 * or the id.
 */
package com.lorlenor.app.ui.pattern

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.platform.YarnShareLauncher
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.YarnMatchCandidate
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.PatternOcrCache
import com.lorlenor.shared.domain.service.ShareTemplates
import com.lorlenor.shared.domain.service.YarnMatcher
import com.lorlenor.shared.domain.service.YarnRequirementsParser
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PatternDetailViewModel(
    private val patternRepo: PatternRepository,
    private val yarnRepo: YarnRepository,
    private val ocrCache: PatternOcrCache,
    private val patternId: String,
) : ViewModel() {

    private val _pattern = MutableStateFlow<Pattern?>(null)
    val pattern = _pattern.asStateFlow()

    private val _yarnMatches = MutableStateFlow<List<YarnMatchCandidate>>(emptyList())
    val yarnMatches = _yarnMatches.asStateFlow()

    private val _selectedYarnIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedYarnIds = _selectedYarnIds.asStateFlow()

    private val _showYarnSuggestions = MutableStateFlow(false)
    val showYarnSuggestions = _showYarnSuggestions.asStateFlow()

    /**
     * Loading starts on creation, so the flows fill without any call from the UI.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            val p = patternRepo.getById(patternId)
            _pattern.value = p
            // When the pattern is not found, the pattern flow becomes null but the earlier match
            // list stays as it was.
            if (p != null) {
                val req = YarnRequirementsParser.parse(p.yarnRequirementsJson)
                // Splits on both the ASCII comma and the full-width comma and drops blank pieces,
                // so "a, b，" gives ["a", "b"].
                val colorTags = p.colorTags.orEmpty().split(",", "，")
                    .map { it.trim() }.filter { it.isNotEmpty() }
                val all = yarnRepo.listAll().filter { !it.sold }
                _yarnMatches.value = YarnMatcher.match(req, all, colorTags)
            }
        }
    }

    /**
     * 仅允许从当前图库中已有图片中设置封面；不合法时静默忽略。
     */
    fun setCoverImage(path: String) {
        viewModelScope.launch {
            // Falls back to the repository if nothing is loaded yet, and stops silently when the
            // pattern does not exist.
            val p = _pattern.value ?: patternRepo.getById(patternId) ?: return@launch
            if (p.imagePaths.contains(path)) {
                patternRepo.upsert(
                    p.copy(
                        coverImagePath = path,
                        updatedAt = currentTimeMillis(),
                    ),
                )
                // Reloading pushes the new cover and timestamp into the pattern flow and
                // recomputes the matches.
                refresh()
            }
        }
    }

    fun toggleShowYarnSuggestions() {
        _showYarnSuggestions.update { !it }
    }

    fun toggleYarnSelection(yarnId: String) {
        // Builds a new set instead of changing the old one, so the StateFlow sees a different
        // value and emits it.
        _selectedYarnIds.update { current ->
            if (current.contains(yarnId)) current - yarnId else current + yarnId
        }
    }

    fun shareToXiaohongshu() {
        // Does nothing until the first load has finished.
        val p = _pattern.value ?: return
        val text = ShareTemplates.xiaohongshuPattern(p)
        YarnShareLauncher.shareToXiaohongshu(text, p.imagePaths)
    }

    fun delete(onDone: () -> Unit) {
        viewModelScope.launch {
            // The cache is removed before the pattern, and onDone runs only after both calls
            // return; if either throws, onDone is never called.
            ocrCache.deleteCache(patternId)
            patternRepo.delete(patternId)
            onDone()
        }
    }
}
