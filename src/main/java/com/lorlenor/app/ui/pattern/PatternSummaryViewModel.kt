/*
 * Loads one pattern by id into editable form state and writes the edited summary back to the
 * repository. On creation it fetches the pattern, stores it in pattern and fills the form from its
 * fields and its parsed yarn requirements. The UI edits the form through update, then calls save,
 * which merges the form into the stored pattern, upserts it and sets saved. A missing pattern
 * leaves the form at its defaults on load, but sets error on save.
 */
package com.lorlenor.app.ui.pattern

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.YarnRequirements
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.service.YarnRequirementsParser
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class PatternSummaryViewModel(
    private val patternRepo: PatternRepository,
    private val patternId: String,
) : ViewModel() {

    /**
     * Numbers and lists are held as plain text here, such as gramsApprox and fiberKeywords, and
     * are converted back only in save.
     */
    private val _form = MutableStateFlow(PatternSummaryForm())
    val form: StateFlow<PatternSummaryForm> = _form.asStateFlow()

    private val _pattern = MutableStateFlow<Pattern?>(null)
    val pattern: StateFlow<Pattern?> = _pattern.asStateFlow()

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        viewModelScope.launch {
            // If the pattern is missing, pattern stays null and no error is reported.
            val p = patternRepo.getById(patternId) ?: return@launch
            _pattern.value = p
            val yr = YarnRequirementsParser.parse(p.yarnRequirementsJson)
            // Keywords are joined with "," and save splits them again, so "wool, mohair"
            // round-trips to ["wool", "mohair"].
            _form.value = PatternSummaryForm(
                title = p.title,
                stitchTags = p.stitchTags.orEmpty(),
                structureNotes = p.structureNotes.orEmpty(),
                yarnWeight = yr.weight,
                fiberKeywords = yr.fiberKeywords.joinToString(","),
                gramsApprox = yr.gramsApprox?.toString().orEmpty(),
                colorHint = yr.colorHint.orEmpty(),
            )
        }
    }

    /**
     * The block gets the current form and returns the new one, and StateFlow.update applies it
     * atomically.
     */
    fun update(block: (PatternSummaryForm) -> PatternSummaryForm) {
        _form.update(block)
    }

    fun save() {
        viewModelScope.launch {
            // This re-reads the stored copy, so only tags, notes, yarn requirements and updatedAt
            // change, while every other field, title included, keeps its stored value.
            val stored = patternRepo.getById(patternId)
            if (stored == null) {
                _error.value = "图解不存在"
                return@launch
            }
            val f = _form.value
            // Blank text becomes null and non-numeric grams become null. The yarn text has no form
            // field, so it is carried over from the stored JSON.
            val updated = stored.copy(
                stitchTags = f.stitchTags.trim().ifBlank { null },
                structureNotes = f.structureNotes.trim().ifBlank { null },
                yarnRequirementsJson = YarnRequirementsParser.toJson(
                    YarnRequirements(
                        weight = f.yarnWeight,
                        fiberKeywords = f.fiberKeywords.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        gramsApprox = f.gramsApprox.toDoubleOrNull(),
                        colorHint = f.colorHint.trim().ifBlank { null },
                        text = YarnRequirementsParser.parse(stored.yarnRequirementsJson).text,
                    )
                ),
                updatedAt = currentTimeMillis(),
            )
            patternRepo.upsert(updated)
            // This is set only after upsert returns.
            _saved.value = true
        }
    }
}
