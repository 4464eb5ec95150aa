/*
 * Persists knitting projects plus their related data: list thumbnails, per-yarn used grams, a
 * progress timeline, reader state and per-page annotations. observeAll and observeListPhotos are
 * Flows, and everything else suspends. Progress, status and satisfaction change through narrow
 * by-id updates rather than a full upsert.
 */
package com.lorlenor.shared.domain.repository

import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectAnnotation
import com.lorlenor.shared.domain.model.ProjectReaderState
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import kotlinx.coroutines.flow.Flow

interface ProjectRepository {
    fun observeAll(status: ProjectStatus? = null): Flow<List<Project>>

    /**
     * 列表缩略图：每个工程至多 [limitPerProject] 张照片。
     */
    fun observeListPhotos(limitPerProject: Int = 8): Flow<Map<String, List<String>>>
    suspend fun getById(id: String): Project?
    suspend fun upsert(project: Project)
    /**
     * notes defaults to null, so callers can pass only a percentage. Both values are nullable.
     */
    suspend fun updateProgress(id: String, percent: Int?, notes: String? = null)
    suspend fun updateStatus(id: String, status: ProjectStatus)
    suspend fun updateSatisfaction(id: String, stars: Int?)
    /**
     * Keyed by project and yarn id together, so one project holds a separate used-grams value per
     * yarn. usedGrams is nullable.
     */
    suspend fun setYarnUsedGrams(projectId: String, yarnId: String, usedGrams: Double?)
    suspend fun delete(id: String)

    /** 进展流水。 */
    suspend fun listTimeline(projectId: String): List<ProjectTimelineEntry>
    suspend fun upsertTimelineEntry(entry: ProjectTimelineEntry)
    suspend fun deleteTimelineEntry(id: String)

    suspend fun getReaderState(projectId: String): ProjectReaderState?
    suspend fun saveReaderState(state: ProjectReaderState)
    /**
     * Project annotations are only listed per page. Unlike PatternRepository, there is no
     * whole-project overload.
     */
    suspend fun listProjectAnnotations(projectId: String, page: Int): List<ProjectAnnotation>
    suspend fun upsertProjectAnnotation(annotation: ProjectAnnotation)
    suspend fun deleteProjectAnnotation(id: String)
}
