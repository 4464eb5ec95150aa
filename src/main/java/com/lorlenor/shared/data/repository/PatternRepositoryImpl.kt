package com.lorlenor.shared.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.mapper.encodeJsonStringList
import com.lorlenor.shared.data.mapper.toDomain
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternAnnotation
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.PatternFilter
import com.lorlenor.shared.domain.model.PatternProgress
import com.lorlenor.shared.domain.repository.PatternRepository
import com.lorlenor.shared.domain.yarn.matchesFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * SQLDelight-backed [PatternRepository]. [getProgress] reads the single progress
 * row stored for a pattern and [saveProgress] upserts it.
 */
class PatternRepositoryImpl(
    private val db: LorlenorDatabase,
) : PatternRepository {

    /**
     * These are getters, so each use reads the query object from `db` again instead of holding its
     * own reference.
     */
    private val queries get() = db.patternQueries
    private val progressQueries get() = db.patternProgressQueries
    private val annotationQueries get() = db.patternAnnotationQueries

    /**
     * Every change to the queried table re-emits the full row list, which is mapped and then
     * filtered by `matchesFilter` in Kotlin, so a filter that matches nothing emits an empty list.
     */
    override fun observeAll(filter: PatternFilter): Flow<List<Pattern>> =
        queries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.map { it.toDomain() }
                    .filter { it.matchesFilter(filter) }
            }

    override suspend fun getById(id: String): Pattern? = withContext(Dispatchers.Default) {
        // Null when no row has this id; SQLDelight's `executeAsOneOrNull` throws if the query
        // yields more than one row.
        queries.selectById(id).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun upsert(pattern: Pattern) = withContext(Dispatchers.Default) {
        // An id with no row goes to `insert` with `created_at`; an id already stored goes to
        // `update`.
        val exists = queries.selectById(pattern.id).executeAsOneOrNull() != null
        if (!exists) {
            // Booleans are stored as 1L or 0L, enums by `name` with null kept as null, audience
            // through `PatternAudience.encode` and image paths as a JSON string list.
            queries.insert(
                id = pattern.id,
                title = pattern.title,
                pdf_path = pattern.pdfPath,
                pdf_display_name = pattern.pdfDisplayName,
                style = pattern.style,
                designer = pattern.designer,
                knitting_method = pattern.knittingMethod?.name,
                color_tags = pattern.colorTags,
                season = pattern.season?.name,
                audience = PatternAudience.encode(pattern.audience),
                difficulty = pattern.difficulty?.name,
                knitted_before = if (pattern.knittedBefore) 1L else 0L,
                yarn_requirements_json = pattern.yarnRequirementsJson,
                stitch_tags = pattern.stitchTags,
                structure_notes = pattern.structureNotes,
                sizes_json = pattern.sizesJson,
                gauge_text = pattern.gaugeText,
                image_paths = encodeJsonStringList(pattern.imagePaths),
                cover_image_path = pattern.coverImagePath,
                resources_json = pattern.resourcesJson,
                is_draft = if (pattern.isDraft) 1L else 0L,
                liked = if (pattern.liked) 1L else 0L,
                created_at = pattern.createdAt,
                updated_at = pattern.updatedAt,
            )
        } else {
            // `created_at` is not passed here, so updating a pattern keeps the creation time from
            // its first insert.
            queries.update(
                title = pattern.title,
                pdf_path = pattern.pdfPath,
                pdf_display_name = pattern.pdfDisplayName,
                style = pattern.style,
                designer = pattern.designer,
                knitting_method = pattern.knittingMethod?.name,
                color_tags = pattern.colorTags,
                season = pattern.season?.name,
                audience = PatternAudience.encode(pattern.audience),
                difficulty = pattern.difficulty?.name,
                knitted_before = if (pattern.knittedBefore) 1L else 0L,
                yarn_requirements_json = pattern.yarnRequirementsJson,
                stitch_tags = pattern.stitchTags,
                structure_notes = pattern.structureNotes,
                sizes_json = pattern.sizesJson,
                gauge_text = pattern.gaugeText,
                image_paths = encodeJsonStringList(pattern.imagePaths),
                cover_image_path = pattern.coverImagePath,
                resources_json = pattern.resourcesJson,
                is_draft = if (pattern.isDraft) 1L else 0L,
                liked = if (pattern.liked) 1L else 0L,
                updated_at = pattern.updatedAt,
                id = pattern.id,
            )
        }
        // Makes the block, and therefore `upsert`, return `Unit` instead of the result of
        // whichever query branch ran.
        Unit
    }

    override suspend fun delete(id: String) = withContext(Dispatchers.Default) {
        // Category links and annotations are removed before the pattern row itself; the function
        // returns what `deleteById` returns.
        db.categoryQueries.unlinkAllForItem(id)
        annotationQueries.deleteByPatternId(id)
        queries.deleteById(id)
    }

    override suspend fun getProgress(patternId: String): PatternProgress? = withContext(Dispatchers.Default) {
        // Null when no progress has been saved for this pattern.
        progressQueries.selectByPatternId(patternId).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun saveProgress(progress: PatternProgress) = withContext(Dispatchers.Default) {
        // Page and row are widened from `Int` to `Long`; a null `currentRow` is stored as null.
        progressQueries.upsert(
            pattern_id = progress.patternId,
            current_page = progress.currentPage.toLong(),
            current_row = progress.currentRow?.toLong(),
            highlight_json = progress.highlightJson,
            last_opened_at = progress.lastOpenedAt,
        )
        // Returns `Unit` rather than the result of the upsert query.
        Unit
    }

    override suspend fun listAnnotations(patternId: String): List<PatternAnnotation> = withContext(Dispatchers.Default) {
        // Every annotation of the pattern, across all pages.
        annotationQueries.selectByPatternId(patternId).executeAsList().map { it.toDomain() }
    }

    override suspend fun listAnnotations(patternId: String, page: Int): List<PatternAnnotation> =
        withContext(Dispatchers.Default) {
            // Narrows the list to a single page, with the page number widened to `Long` to match
            // the column.
            annotationQueries.selectByPatternAndPage(patternId, page.toLong()).executeAsList().map { it.toDomain() }
        }

    override suspend fun upsertAnnotation(annotation: PatternAnnotation) = withContext(Dispatchers.Default) {
        // Existence is checked only among this pattern's annotations, so an id stored under a
        // different pattern counts as absent and takes the insert path.
        val exists = annotationQueries
            .selectByPatternId(annotation.patternId)
            .executeAsList()
            .any { it.id == annotation.id }
        if (exists) {
            // Only the note of an existing annotation changes; its page, row and position keep
            // their inserted values.
            annotationQueries.updateNote(note = annotation.note, id = annotation.id)
        } else {
            annotationQueries.insert(
                id = annotation.id,
                pattern_id = annotation.patternId,
                page = annotation.page.toLong(),
                row_number = annotation.rowNumber?.toLong(),
                x_norm = annotation.xNorm?.toDouble(),
                y_norm = annotation.yNorm?.toDouble(),
                note = annotation.note,
                created_at = annotation.createdAt,
            )
        }
        Unit
    }

    override suspend fun deleteAnnotation(id: String) = withContext(Dispatchers.Default) {
        // Deletes by annotation id alone, without checking which pattern it belongs to.
        annotationQueries.deleteById(id)
    }
}
