/*
 * Keeps one project and its timeline entries as read-only state flows for a screen, which
 * refresh() reloads from the repository. Saving or deleting an entry writes through the repository
 * and then calls refresh(), so the flows change only after that reload. Photos are copied into app
 * storage on the IO dispatcher, and their paths are returned through a callback so the caller can
 * pass them to addOrUpdate.
 */
package com.lorlenor.app.ui.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProjectTimelineViewModel(
    private val projectRepo: ProjectRepository,
    private val fileStore: AppFileStore,
    private val projectId: String,
) : ViewModel() {

    private val _project = MutableStateFlow<Project?>(null)
    val project: StateFlow<Project?> = _project.asStateFlow()

    private val _entries = MutableStateFlow<List<ProjectTimelineEntry>>(emptyList())
    val entries: StateFlow<List<ProjectTimelineEntry>> = _entries.asStateFlow()

    init { refresh() }

    /**
     * Each call starts a new coroutine, so the flows are updated after this call has already
     * returned.
     */
    fun refresh() {
        viewModelScope.launch {
            _project.value = projectRepo.getById(projectId)
            // Newest entries first
            _entries.value = projectRepo.listTimeline(projectId).sortedByDescending { it.entryAt }
        }
    }

    fun addOrUpdate(
        id: String?,
        note: String,
        progressPercent: Int?,
        imagePaths: List<String>,
        entryAt: Long? = null,
    ) {
        // An entry needs a note or at least one image; otherwise nothing is saved.
        if (note.isBlank() && imagePaths.isEmpty()) return
        viewModelScope.launch {
            val project = projectRepo.getById(projectId)
            val now = currentTimeMillis()
            // The id is looked up only in the cached list, so an id that has not been loaded yet
            // is treated as new and both entryAt and createdAt become now. An existing entry keeps
            // its original times unless an entryAt value is passed in.
            val existing = id?.let { existingId -> _entries.value.firstOrNull { it.id == existingId } }
            projectRepo.upsertTimelineEntry(ProjectTimelineEntry(
                id = id ?: randomUuid(),
                projectId = projectId,
                entryAt = entryAt ?: existing?.entryAt ?: now,
                progressPercent = progressPercent,
                statusSnapshot = project?.status,
                note = note.ifBlank { "打卡" }.trim(),
                imagePaths = imagePaths,
                createdAt = existing?.createdAt ?: now,
            ))
            // Only a non-null percentage updates the project's progress; null leaves it unchanged.
            if (progressPercent != null) projectRepo.updateProgress(projectId, progressPercent)
            refresh()
        }
    }

    fun importPhoto(uri: String, onDone: (String) -> Unit) {
        importPhotos(listOf(uri)) { paths -> paths.firstOrNull()?.let(onDone) }
    }

    fun importPhotos(uris: List<String>, onDone: (List<String>) -> Unit) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            // Each URI is imported on its own, and a failed import is dropped, so the result can
            // be shorter than the input. The index keeps file names distinct when the timestamp
            // repeats.
            val paths = uris.mapIndexedNotNull { index, uri ->
                runCatching {
                    withContext(Dispatchers.IO) {
                        fileStore.importFile(
                            sourceUriOrPath = uri,
                            subdir = "projects",
                            preferredFileName = "timeline_${projectId}_${currentTimeMillis()}_$index.jpg",
                        ).absolutePath
                    }
                }.getOrNull()
            }
            // onDone is never called when every import failed.
            if (paths.isNotEmpty()) onDone(paths)
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            projectRepo.deleteTimelineEntry(id)
            refresh()
        }
    }
}
