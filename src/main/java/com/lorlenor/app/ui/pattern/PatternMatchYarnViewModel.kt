/*
 * Loads one pattern by id, parses its yarn requirements and color tags, and matches them against
 * the whole yarn inventory. Each refresh rewrites the pattern, requirements and matches flows in
 * that order within one coroutine.
 */
package com.lorlenor.app.ui.pattern

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.YarnMatchCandidate
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.YarnMatcher
import com.lorlenor.shared.domain.service.YarnRequirementsParser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// 将图解的毛线需求与库存匹配。
class PatternMatchYarnViewModel(
    private val patternRepo: PatternRepository,
    private val yarnRepo: YarnRepository,
    private val patternId: String,
) : ViewModel() {

    private val _pattern = MutableStateFlow<Pattern?>(null)
    val pattern: StateFlow<Pattern?> = _pattern.asStateFlow()
    /**
     * Holds an empty default requirements object until the first refresh sets it.
     */
    private val _requirements = MutableStateFlow(YarnRequirements())
    val requirements: StateFlow<YarnRequirements> = _requirements.asStateFlow()
    private val _matches = MutableStateFlow<List<YarnMatchCandidate>>(emptyList())
    val matches: StateFlow<List<YarnMatchCandidate>> = _matches.asStateFlow()

    /**
     * Loading starts at construction, so callers need not call refresh first.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // A missing pattern still goes through: null reaches the parser, and the color list
            // comes out empty.
            val p = patternRepo.getById(patternId)
            _pattern.value = p
            val req = YarnRequirementsParser.parse(p?.yarnRequirementsJson)
            _requirements.value = req
            val inv = yarnRepo.listAll()
            // 颜色标签以半角或全角逗号分隔。
            val colors = (p?.colorTags ?: "").split(",", "，").map { it.trim() }.filter { it.isNotEmpty() }
            _matches.value = YarnMatcher.match(req, inv, colors)
        }
    }
}
