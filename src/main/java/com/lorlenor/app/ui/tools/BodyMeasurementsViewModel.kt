/*
 * Holds a list of body-measurement profiles, the selected profile's id and an editable working
 * copy of that profile (the form) as state flows for the UI. On creation it loads the profiles and
 * the active id from the repository. If there are none, it falls back to a single stored
 * measurement, and then to a new profile built from a template. Edits change only the form;
 * selecting, adding or saving first copies the form back into the in-memory list. Profile data
 * reaches the repository through save and delete, while selection stores only the active id. The
 * template picker's mode decides whether a picked template adds a new profile or overwrites the
 * current one.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorlenor.shared.domain.repository.BodyMeasurementRepository
import com.lorlenor.shared.domain.service.BodyMeasurementTemplates
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 多身材档案 — 管理多套身材尺寸；当前选中的档案通过 activeId 记录在仓库中。
 */
class BodyMeasurementsViewModel(private val bodyRepo: BodyMeasurementRepository) : ViewModel() {

    /**
     * In-memory list that can hold unsaved drafts, such as profiles that were added but not yet
     * saved.
     */
    private val _profiles = MutableStateFlow<List<BodyForm>>(emptyList())
    val profiles: StateFlow<List<BodyForm>> = _profiles.asStateFlow()

    private val _selectedId = MutableStateFlow<String?>(null)
    val selectedId: StateFlow<String?> = _selectedId.asStateFlow()

    /**
     * Working copy of the selected profile; persistCurrentDraft copies it back into _profiles by
     * id.
     */
    private val _form = MutableStateFlow(BodyForm())
    val form: StateFlow<BodyForm> = _form.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _showTemplatePicker = MutableStateFlow(false)
    val showTemplatePicker: StateFlow<Boolean> = _showTemplatePicker.asStateFlow()

    /**
     * Add creates a new profile from the picked template; Apply replaces the current profile's
     * measurements but keeps its id and name.
     */
    enum class TemplatePickerMode { Add, Apply }

    private val _templatePickerMode = MutableStateFlow(TemplatePickerMode.Add)
    val templatePickerMode: StateFlow<TemplatePickerMode> = _templatePickerMode.asStateFlow()

    private val _nameError = MutableStateFlow(false)
    val nameError: StateFlow<Boolean> = _nameError.asStateFlow()

    val templateGroups = BodyMeasurementTemplates.grouped()

    init {
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        val list = bodyRepo.listAll()
        val activeId = bodyRepo.getActiveId()
        if (list.isNotEmpty()) {
            val forms = list.map { BodyForm.fromDomain(it) }
            _profiles.value = forms
            // Uses the stored active id when it matches a loaded profile; a stale or null id
            // selects forms.first() instead.
            val sel = activeId?.let { id -> forms.find { it.id == id } } ?: forms.first()
            _selectedId.value = sel.id
            _form.value = sel
        } else {
            val legacy = bodyRepo.get()
            // A stored measurement with a blank id is ignored, and a new profile is created in its
            // place.
            if (legacy != null && legacy.id.isNotBlank()) {
                val form = BodyForm.fromDomain(legacy)
                _profiles.value = listOf(form)
                _selectedId.value = legacy.id
                _form.value = form
            } else {
                // 初始档案默认使用 woman_m 模板
                addProfile("woman_m", showPicker = false)
            }
        }
    }

    fun selectProfile(id: String) {
        // Copies the edits of the profile being left into the list so they survive in memory;
        // nothing is written to the repository here.
        persistCurrentDraft()
        // For an unknown id the draft is still copied back, but the selection stays unchanged.
        val target = _profiles.value.find { it.id == id } ?: return
        _selectedId.value = id
        _form.value = target
        viewModelScope.launch { bodyRepo.setActiveId(id) }
    }

    fun update(block: (BodyForm) -> BodyForm) { _form.value = block(_form.value) }

    fun setName(name: String) {
        _nameError.value = false
        val updated = _form.value.copy(name = name)
        _form.value = updated
        // Updates the list entry as well, so the new name appears in the profile list before
        // saving.
        _profiles.update { list ->
            list.map { profile -> if (profile.id == updated.id) updated else profile }
        }
    }

    fun openTemplatePicker(mode: TemplatePickerMode = TemplatePickerMode.Add) {
        _templatePickerMode.value = mode
        _showTemplatePicker.value = true
    }

    fun dismissTemplatePicker() { _showTemplatePicker.value = false }

    fun onTemplatePicked(templateId: String) {
        when (_templatePickerMode.value) {
            TemplatePickerMode.Add -> addProfile(templateId)
            TemplatePickerMode.Apply -> applyTemplate(templateId)
        }
    }

    fun addProfile(templateId: String, showPicker: Boolean = true) {
        if (showPicker) dismissTemplatePicker()
        persistCurrentDraft()
        // Used only for the message label; the form itself is built directly from templateId.
        val template = BodyMeasurementTemplates.find(templateId) ?: BodyMeasurementTemplates.defaultTemplate()
        val id = randomUuid()
        // The name starts empty, so save rejects the profile until the user enters one.
        val blank = BodyForm.fromTemplate(templateId, id, "")
        _profiles.update { it + blank }
        _selectedId.value = id
        _form.value = blank
        _nameError.value = false
        _message.value = "已添加「${template.label}」，请填写档案名称后保存"
    }

    fun applyTemplate(templateId: String) {
        dismissTemplatePicker()
        val current = _form.value
        // Builds fresh template values under the same id, then restores the current name, so only
        // the measurements are replaced, and only in memory.
        val next = BodyForm.fromTemplate(
            templateId = templateId,
            profileId = current.id,
            name = "",
        ).copy(name = current.name)
        _form.value = next
        _profiles.update { list -> list.map { if (it.id == next.id) next else it } }
        val label = BodyMeasurementTemplates.find(templateId)?.label ?: templateId
        _message.value = "已恢复为「$label」标准尺寸"
    }

    fun deleteCurrentProfile() {
        val id = _selectedId.value ?: return
        // Refuses to delete the last profile, which also leaves first() below an entry to pick.
        if (_profiles.value.size <= 1) {
            _message.value = "至少保留一份身材档案"
            return
        }
        viewModelScope.launch {
            bodyRepo.delete(id)
            _profiles.update { list -> list.filter { it.id != id } }
            // The first remaining profile becomes both the selected profile and the active one.
            val next = _profiles.value.first()
            _selectedId.value = next.id
            _form.value = next
            bodyRepo.setActiveId(next.id)
            _message.value = "已删除"
        }
    }

    /**
     * Returns false at once for a blank name; true means the write was started, not that it
     * finished.
     */
    fun save(): Boolean {
        val f = _form.value
        if (f.name.isBlank()) {
            _nameError.value = true
            _message.value = "请输入档案名称"
            return false
        }
        persistCurrentDraft()
        viewModelScope.launch {
            // f is the snapshot taken before launching, so edits made after this call are not
            // included.
            bodyRepo.save(f.toMeasurement(currentTimeMillis()))
            bodyRepo.setActiveId(f.id)
            _nameError.value = false
            _message.value = "已保存"
        }
        return true
    }

    private fun persistCurrentDraft() {
        val draft = _form.value
        // A form with a blank id has no list entry to replace, so nothing is copied.
        if (draft.id.isBlank()) return
        _profiles.update { list -> list.map { if (it.id == draft.id) draft else it } }
    }
}
