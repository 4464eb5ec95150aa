/*
 * Stores projects in the local SQL database and keeps yarn stock in step with how many grams each
 * project records as used. Each suspend method runs its queries on Dispatchers.Default. Status,
 * progress and satisfaction changes all load the project with getById, build an updated copy, and
 * save it through upsert. When a project first becomes completed, shouldDeductInventory and
 * deductInventory subtract estimated usage from yarn stock, and the flag they set stops that
 * happening again. Timeline entries, page annotations and reader state are stored per project, and
 * delete removes them along with the project.
 */
package com.lorlenor.shared.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.mapper.encodeJsonStringList
import com.lorlenor.shared.data.mapper.toDomain
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectAnnotation
import com.lorlenor.shared.domain.model.ProjectReaderState
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.service.ProjectYarnUsage
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Every change to yarn stock goes through adjustYarnRemaining. Stock moves in the opposite
 * direction to a project's recorded usage.
 */
class ProjectRepositoryImpl(
    private val db: LorlenorDatabase,
) : ProjectRepository {
    /**
     * Each getter reads the query object from db again on every access. queries and readerQueries
     * are internal rather than private, so code in the same module can reach them.
     */
    internal val queries get() = db.projectQueries
    private val yarnQueries get() = db.yarnQueries
    private val patternQueries get() = db.patternQueries
    private val timelineQueries get() = db.projectTimelineQueries
    private val annotationQueries get() = db.projectAnnotationQueries
    internal val readerQueries get() = db.projectReaderStateQueries

    /**
     * The whole project list is re-read and re-emitted whenever its query reports a change. It is
     * mapped on Dispatchers.Default and then passed, with the status (which may be null) and this
     * repository, to ProjectsByStatusFlow.
     */
    override fun observeAll(status: ProjectStatus?): Flow<List<Project>> =
        ProjectsByStatusFlow(queries.selectAll().asFlow().mapToList(Dispatchers.Default), this, status)

    /**
     * Builds the project from its row plus its yarn links. Every linked yarn id goes into the
     * list, but only links with a stored amount go into the usage map. For example, links (a,
     * 12.5) and (b, null) give ids [a, b] and usage {a=12.5}.
     */
    override suspend fun getById(id: String): Project? = withContext(Dispatchers.Default) {
        val row = queries.selectById(id).executeAsOneOrNull() ?: return@withContext null
        val rows = queries.selectYarnLinks(id).executeAsList()
        row.toDomain(
            rows.map { it.yarn_id },
            rows.mapNotNull { r -> r.used_grams?.let { r.yarn_id to it } }.toMap(),
        )
    }

    /**
     * Chooses insert or update by whether a row with this id already exists. It then rebuilds the
     * yarn links from project.yarnIds.
     */
    override suspend fun upsert(project: Project): Unit = withContext(Dispatchers.Default) {
        val existing = queries.selectById(project.id).executeAsOneOrNull()
        if (existing == null) {
            queries.insert(
                project.id,
                project.name,
                project.patternId,
                project.needleMm,
                project.strands?.toLong(),
                project.gaugeStitches,
                project.gaugeRows,
                project.castOnStitches?.toLong(),
                project.knitRows?.toLong(),
                project.selectedSizeLabel,
                project.satisfactionStars?.toLong(),
                project.timeSpentMs,
                project.status.name,
                project.progressPercent?.toLong(),
                project.notes,
                if (project.isDraft) 1L else 0L,
                if (project.inventoryDeducted) 1L else 0L,
                project.createdAt,
                project.updatedAt,
            )
        } else {
            // The update has no createdAt argument, so the stored creation time is kept.
            queries.update(
                project.name,
                project.patternId,
                project.needleMm,
                project.strands?.toLong(),
                project.gaugeStitches,
                project.gaugeRows,
                project.castOnStitches?.toLong(),
                project.knitRows?.toLong(),
                project.selectedSizeLabel,
                project.satisfactionStars?.toLong(),
                project.timeSpentMs,
                project.status.name,
                project.progressPercent?.toLong(),
                project.notes,
                if (project.isDraft) 1L else 0L,
                if (project.inventoryDeducted) 1L else 0L,
                project.updatedAt,
                project.id,
            )
        }
        // Keep previously stored usage for yarns the project doesn't specify.
        val existingLinks = queries.selectYarnLinks(project.id).executeAsList()
            .associate { it.yarn_id to it.used_grams }
        // Links are dropped and rewritten from yarnIds, so a yarn no longer in the list loses its
        // link and its recorded usage, and that usage goes back to the yarn's stock.
        existingLinks.forEach { (yarnId, used) ->
            if (yarnId !in project.yarnIds && used != null && used > 0) adjustYarnRemaining(yarnId, used)
        }
        // existingLinks must be read before this clear; reading it afterwards would lose every
        // stored usage amount.
        queries.clearYarns(project.id)
        project.yarnIds.forEach { yarnId ->
            val used = project.yarnUsedGrams[yarnId] ?: existingLinks[yarnId]
            queries.linkYarn(project.id, yarnId, used)
        }
    }

    override suspend fun updateStatus(id: String, status: ProjectStatus): Unit =
        withContext(Dispatchers.Default) {
        // Reads the project as stored, so the deduction check below compares the saved state with
        // the new one.
        val existing = getById(id) ?: return@withContext
        var next = existing.copy(status = status, updatedAt = currentTimeMillis())
        // Marking a project completed also raises progress below 100, or missing progress, to 100.
        // Progress already at 100 is left alone.
        if (status == ProjectStatus.Completed && existing.status != ProjectStatus.Completed) {
            if ((existing.progressPercent ?: 0) < 100) {
                next = next.copy(progressPercent = 100)
            }
        }
        // The deduction must run before upsert so that the estimated usage and the
        // inventoryDeducted flag are saved with the project.
        if (shouldDeductInventory(existing, next)) {
            next = deductInventory(next)
        }
        upsert(next)
    }

    override suspend fun updateProgress(id: String, percent: Int?, notes: String?): Unit =
        withContext(Dispatchers.Default) {
        val existing = getById(id) ?: return@withContext
        // 130 becomes 100 and -5 becomes 0, while null clears progress. A null notes value keeps
        // the existing notes instead of clearing them.
        val clamped = percent?.coerceIn(0, 100)
        var next = existing.copy(
            progressPercent = clamped,
            notes = notes ?: existing.notes,
            updatedAt = currentTimeMillis(),
        )
        // Reaching exactly 100 percent completes the project, which mirrors what updateStatus
        // does.
        if (clamped == 100 && existing.status != ProjectStatus.Completed) {
            next = next.copy(status = ProjectStatus.Completed)
        }
        if (shouldDeductInventory(existing, next)) {
            next = deductInventory(next)
        }
        upsert(next)
    }

    // Inventory is deducted once, when the project turns completed.
    private fun shouldDeductInventory(before: Project, after: Project): Boolean {
        // Once either side carries the flag, stock is never deducted again for this project.
        if (before.inventoryDeducted || after.inventoryDeducted) return false
        val nowCompleted = after.status == ProjectStatus.Completed &&
            before.status != ProjectStatus.Completed
        val reached100 = (after.progressPercent ?: 0) >= 100 &&
            (before.progressPercent ?: 0) < 100
        // reached100 only counts alongside Completed status. This covers a project that was
        // already Completed and undeducted whose progress now crosses 100, for example from 80 to
        // 100.
        return nowCompleted || (reached100 && after.status == ProjectStatus.Completed)
    }

    private fun deductInventory(project: Project): Project {
        // With no yarns there is nothing to subtract, but the flag is still set so later changes
        // skip deduction.
        if (project.yarnIds.isEmpty()) return project.copy(inventoryDeducted = true)

        // The pattern is loaded only when patternId is set. Otherwise, or if the pattern row is
        // missing, estimates receive null requirements.
        val pattern = project.patternId?.let { id ->
            patternQueries.selectById(id).executeAsOneOrNull()?.toDomain()
        }

        // Yarns with a recorded usage were already deducted; estimate the rest from the pattern.
        val nextUsed = project.yarnUsedGrams.toMutableMap()
        for (yarnId in project.yarnIds) {
            if (nextUsed[yarnId] != null) continue
            // A yarn with no estimate keeps no recorded usage and its stock is not touched.
            val estimate = ProjectYarnUsage.estimateFromPattern(project, yarnId, pattern?.yarnRequirementsJson)
                ?: continue
            if (estimate <= 0) continue
            // For example, an estimate of 50 with 200 g remaining leaves 150 g, and 50 is recorded
            // as used.
            adjustYarnRemaining(yarnId, -estimate)
            nextUsed[yarnId] = estimate
        }

        // The flag is set even when some yarns had no estimate, so those yarns are not estimated
        // again later.
        return project.copy(yarnUsedGrams = nextUsed, inventoryDeducted = true)
    }

    override suspend fun setYarnUsedGrams(projectId: String, yarnId: String, usedGrams: Double?): Unit =
        withContext(Dispatchers.Default) {
        val project = getById(projectId) ?: return@withContext
        // Usage can only be set for a yarn already linked to the project; any other call does
        // nothing.
        if (!project.yarnIds.contains(yarnId)) return@withContext

        val oldUsed = project.yarnUsedGrams[yarnId] ?: 0.0
        // Truncated to one decimal place; non-positive values clear the usage.
        val nextUsed = usedGrams?.takeIf { it > 0 }?.let {
            (it * 10).toInt() / 10.0
        }
        // Stock changes by the difference only. For example, going from 20 to 12.3 gives a delta
        // of -7.7, so 7.7 g goes back to the yarn. Clearing 20 returns the full 20.
        val delta = (nextUsed ?: 0.0) - oldUsed
        if (delta != 0.0) {
            adjustYarnRemaining(yarnId, -delta)
        }

        queries.setYarnUsedGrams(nextUsed, projectId, yarnId)
        // Rewrites the project row with its loaded values, only to refresh updatedAt.
        queries.update(
            project.name,
            project.patternId,
            project.needleMm,
            project.strands?.toLong(),
            project.gaugeStitches,
            project.gaugeRows,
            project.castOnStitches?.toLong(),
            project.knitRows?.toLong(),
            project.selectedSizeLabel,
            project.satisfactionStars?.toLong(),
            project.timeSpentMs,
            project.status.name,
            project.progressPercent?.toLong(),
            project.notes,
            if (project.isDraft) 1L else 0L,
            if (project.inventoryDeducted) 1L else 0L,
            currentTimeMillis(),
            project.id,
        )
    }

    private fun adjustYarnRemaining(yarnId: String, deltaGrams: Double) {
        if (deltaGrams == 0.0) return
        val row = yarnQueries.selectById(yarnId).executeAsOneOrNull() ?: return
        val yarn = row.toDomain()
        // Remaining stock is preferred, with total weight as the fallback. A yarn with neither has
        // no tracked stock and is skipped.
        val base = yarn.remainingGrams ?: yarn.totalGrams ?: return
        // Stock never goes below zero. For example, 30 g with a delta of -50 becomes 0.
        val next = (base + deltaGrams).coerceAtLeast(0.0)
        // Skips the write when nothing changes, such as when stock is already 0 and the delta is
        // negative.
        if (next == base) return
        writeYarnRemaining(yarn, next)
    }

    /**
     * Writes back every yarn column from the loaded domain value, changing only remaining grams
     * and updatedAt. A blank colour card path or purchase channel is stored as null.
     */
    private fun writeYarnRemaining(yarn: Yarn, remainingGrams: Double) {
        yarnQueries.update(
            yarn.name,
            yarn.brand,
            yarn.colorName,
            yarn.colorHex,
            yarn.weight.name,
            yarn.nmValue,
            yarn.thicknessMode.name,
            yarn.fiber,
            yarn.price,
            yarn.totalGrams,
            remainingGrams,
            yarn.gaugeStitches,
            yarn.gaugeRows,
            yarn.gaugeNeedleMm,
            yarn.barcode,
            com.lorlenor.shared.data.mapper.encodeJsonStringList(yarn.imagePaths),
            yarn.colorCardImagePath?.takeIf { it.isNotBlank() },
            yarn.notes,
            if (yarn.forSale) 1L else 0L,
            if (yarn.sold) 1L else 0L,
            if (yarn.liked) 1L else 0L,
            yarn.purchaseChannel?.takeIf { it.isNotBlank() },
            yarn.storageLocation,
            yarn.purchasedAt,
            yarn.yarnForm?.name,
            if (yarn.isDraft) 1L else 0L,
            currentTimeMillis(),
            yarn.id,
        )
    }

    override suspend fun updateSatisfaction(id: String, stars: Int?): Unit =
        withContext(Dispatchers.Default) {
        val existing = getById(id) ?: return@withContext
        // Stars are clamped to 0..5, and null clears them. Because this saves through upsert, the
        // yarn links are rewritten with their current amounts, and stock is not adjusted.
        upsert(existing.copy(satisfactionStars = stars?.coerceIn(0, 5), updatedAt = currentTimeMillis()))
    }

    override suspend fun delete(id: String): Unit = withContext(Dispatchers.Default) {
        // Return used yarn to the inventory before removing the project.
        queries.selectYarnLinks(id).executeAsList().forEach { row ->
            val grams = row.used_grams ?: return@forEach
            // Only positive recorded usage is returned to stock; null or zero amounts are skipped.
            if (grams > 0) adjustYarnRemaining(row.yarn_id, grams)
        }
        // Category links, timeline, annotations, reader state and yarn links are removed before
        // the project row itself.
        db.categoryQueries.unlinkAllForItem(id)
        timelineQueries.deleteByProjectId(id)
        annotationQueries.deleteByProjectId(id)
        readerQueries.deleteByProjectId(id)
        queries.clearYarns(id)
        queries.deleteById(id)
    }

    override fun observeListPhotos(limitPerProject: Int): Flow<Map<String, List<String>>> =
        ProjectPhotosFlow(
            timelineQueries.selectAllImagePaths().asFlow().mapToList(Dispatchers.Default),
            limitPerProject,
        )

    override suspend fun listTimeline(projectId: String): List<ProjectTimelineEntry> =
        withContext(Dispatchers.Default) {
            timelineQueries.selectByProjectId(projectId).executeAsList().map { it.toDomain() }
        }

    override suspend fun upsertTimelineEntry(entry: ProjectTimelineEntry): Unit =
        withContext(Dispatchers.Default) {
            // projectId and createdAt are written only on insert; an update leaves both as stored.
            val existing = timelineQueries.selectById(entry.id).executeAsOneOrNull()
            // The image path list is stored as a single JSON-encoded string.
            val imagePaths = encodeJsonStringList(entry.imagePaths)
            if (existing == null) {
                timelineQueries.insert(
                    entry.id,
                    entry.projectId,
                    entry.entryAt,
                    entry.progressPercent?.toLong(),
                    entry.statusSnapshot?.name,
                    entry.note,
                    imagePaths,
                    entry.createdAt,
                )
            } else {
                timelineQueries.update(
                    entry.entryAt,
                    entry.progressPercent?.toLong(),
                    entry.statusSnapshot?.name,
                    entry.note,
                    imagePaths,
                    entry.id,
                )
            }
        }

    override suspend fun deleteTimelineEntry(id: String): Unit = withContext(Dispatchers.Default) {
        timelineQueries.deleteById(id)
    }

    override suspend fun listProjectAnnotations(
        projectId: String,
        page: Int,
    ): List<ProjectAnnotation> =
        withContext(Dispatchers.Default) {
            // Returns only the annotations on the given page of this project.
            annotationQueries.selectByProjectAndPage(projectId, page.toLong()).executeAsList().map { it.toDomain() }
        }

    override suspend fun upsertProjectAnnotation(annotation: ProjectAnnotation): Unit =
        withContext(Dispatchers.Default) {
            // Saving is a single upsert call. Coordinates may be null, and fontSize and colorArgb
            // are widened to the column types.
            annotationQueries.upsert(
                annotation.id,
                annotation.projectId,
                annotation.patternId,
                annotation.page.toLong(),
                annotation.xNorm?.toDouble(),
                annotation.yNorm?.toDouble(),
                annotation.note,
                annotation.fontSize.toDouble(),
                annotation.colorArgb.toLong(),
                annotation.createdAt,
            )
        }

    override suspend fun deleteProjectAnnotation(id: String): Unit = withContext(Dispatchers.Default) {
        annotationQueries.deleteById(id)
    }

    override suspend fun getReaderState(projectId: String): ProjectReaderState? =
        withContext(Dispatchers.Default) {
            readerQueries.selectByProjectId(projectId).executeAsOneOrNull()?.toDomain()
        }

    override suspend fun saveReaderState(state: ProjectReaderState): Unit =
        withContext(Dispatchers.Default) {
            // The save is done by SaveReaderStateAction, which is given this repository.
            SaveReaderStateAction(state, this@ProjectRepositoryImpl)()
        }
}
