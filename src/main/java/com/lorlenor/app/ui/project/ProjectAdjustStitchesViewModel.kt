/*
 * Turns a swatch gauge and the user's body measurements into suggested stitch and row counts for
 * one project. On creation it loads the project, its linked yarns and the body measurement, then
 * prefills the gauge fields. The UI edits those fields and calls compute, which produces either a
 * result or an error message. writeNotes then appends that result to the project's notes and does
 * nothing until compute has succeeded.
 */
package com.lorlenor.app.ui.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.model.GarmentEaseId
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.StitchAdjustInput
import com.lorlenor.shared.domain.model.StitchAdjustResult
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.repository.BodyMeasurementRepository
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.StitchAdjustEngine
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProjectAdjustStitchesViewModel(
    private val projectRepo: ProjectRepository,
    private val yarnRepo: YarnRepository,
    private val bodyRepo: BodyMeasurementRepository,
    private val projectId: String,
) : ViewModel() {

    private val _project = MutableStateFlow<Project?>(null)
    val project: StateFlow<Project?> = _project.asStateFlow()

    private val _yarns = MutableStateFlow<List<Yarn>>(emptyList())
    val yarns: StateFlow<List<Yarn>> = _yarns.asStateFlow()

    private val _body = MutableStateFlow<BodyMeasurement?>(null)
    val body: StateFlow<BodyMeasurement?> = _body.asStateFlow()

    /**
     * No method changes this, so every computation uses the relaxed pullover ease.
     */
    private val easeId: GarmentEaseId = GarmentEaseId.PulloverRelaxed

    /**
     * Gauges are held as raw text so partial input such as "20." survives typing; they are parsed
     * only in compute.
     */
    private val _stitchesPer10 = MutableStateFlow("20")
    val stitchesPer10: StateFlow<String> = _stitchesPer10.asStateFlow()

    private val _rowsPer10 = MutableStateFlow("28")
    val rowsPer10: StateFlow<String> = _rowsPer10.asStateFlow()

    private val _result = MutableStateFlow<StitchAdjustResult?>(null)
    val result: StateFlow<StitchAdjustResult?> = _result.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        viewModelScope.launch {
            val p = projectRepo.getById(projectId)
            _project.value = p
            // Yarn ids that the repository can't resolve are dropped, and a missing project gives
            // an empty list.
            val yarnsList = p?.yarnIds?.mapNotNull { yarnRepo.getById(it) } ?: emptyList()
            _yarns.value = yarnsList
            _body.value = bodyRepo.get()
            // 预填第一个关联有 gauge 的毛线的密度
            val withGauge = yarnsList.firstOrNull { it.gaugeStitches != null }
            // Only gaugeStitches decides which yarn is picked; if that yarn has no gaugeRows, the
            // rows field keeps "28".
            if (withGauge != null) {
                withGauge.gaugeStitches?.let { _stitchesPer10.value = it.toString() }
                withGauge.gaugeRows?.let { _rowsPer10.value = it.toString() }
            }
        }
    }

    fun setStitchesPer10(value: String) {
        // Only digits and dots are kept, so "2,5cm" becomes "25"; text like "1.2.3" passes here
        // but fails parsing in compute.
        _stitchesPer10.value = value.filter { it.isDigit() || it == '.' }
    }

    fun setRowsPer10(value: String) {
        _rowsPer10.value = value.filter { it.isDigit() || it == '.' }
    }

    /** 从毛线一键带入密度到输入框 */
    fun applyYarnGauge(yarn: Yarn) {
        yarn.gaugeStitches?.let { _stitchesPer10.value = it.toString() }
        yarn.gaugeRows?.let { _rowsPer10.value = it.toString() }
    }

    fun compute() {
        // With no stored measurement, a placeholder whose optional measurements are all null lets
        // the engine still run.
        val body = _body.value ?: BodyMeasurement(
            "default", "", "woman_m",
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null,
            currentTimeMillis(),
        )
        val s10 = _stitchesPer10.value.toDoubleOrNull()
        val r10 = _rowsPer10.value.toDoubleOrNull()
        // Text such as "0" parses to 0.0 and is rejected here; any earlier result stays in place.
        if (s10 == null || r10 == null || s10 <= 0 || r10 <= 0) {
            _message.value = "请填写有效的试片密度（针/行 每 10cm）"
            return
        }
        _result.value = StitchAdjustEngine.compute(
            StitchAdjustInput(
                body = body,
                easeId = easeId,
                stitchesPer10cm = s10,
                rowsPer10cm = r10,
            ),
        )
        // A successful run clears any earlier validation message.
        _message.value = null
    }

    /** 将建议写入项目备注（不覆盖原有备注，追加一段） */
    fun writeNotes() {
        val r = _result.value ?: return
        viewModelScope.launch {
            // The project is re-read instead of taken from the flow, so the newest notes are the
            // ones merged.
            val p = projectRepo.getById(projectId) ?: return@launch
            val block = buildString {
                appendLine("【调针建议】")
                appendLine("目标胸围 ${r.targetBustCm}cm · 衣长 ${r.targetLengthCm}cm")
                appendLine("建议针数 ${r.suggestedStitches} · 行数 ${r.suggestedRows}")
                append(r.notes)
            }
            // Blank notes are dropped, so the result is either the block alone or "old notes", an
            // empty line, then the block.
            val existing = p.notes?.takeIf { it.isNotBlank() }
            val merged = listOfNotNull(existing, block).joinToString("\n\n")
            projectRepo.upsert(p.copy(notes = merged, updatedAt = currentTimeMillis()))
            _message.value = "已写入项目备注"
            // The project is re-read after saving so observers see the stored notes and timestamp.
            _project.value = projectRepo.getById(projectId)
        }
    }
}
