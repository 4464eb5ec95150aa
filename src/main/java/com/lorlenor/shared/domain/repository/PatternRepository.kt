/*
 * Persists patterns together with per-pattern reading progress and annotations. Listing is a Flow
 * filtered by a PatternFilter that defaults to PatternFilter(); all other calls suspend.
 */
package com.lorlenor.shared.domain.repository

import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternAnnotation
import com.lorlenor.shared.domain.model.PatternFilter
import com.lorlenor.shared.domain.model.PatternProgress
import kotlinx.coroutines.flow.Flow

interface PatternRepository {
    fun observeAll(filter: PatternFilter = PatternFilter()): Flow<List<Pattern>>
    suspend fun getById(id: String): Pattern?
    suspend fun upsert(pattern: Pattern)
    suspend fun delete(id: String)
    suspend fun getProgress(patternId: String): PatternProgress?
    suspend fun saveProgress(progress: PatternProgress)
    suspend fun listAnnotations(patternId: String): List<PatternAnnotation>
    /**
     * Overload narrowing annotations to one page. The one-argument form takes the whole pattern.
     */
    suspend fun listAnnotations(patternId: String, page: Int): List<PatternAnnotation>
    suspend fun upsertAnnotation(annotation: PatternAnnotation)
    suspend fun deleteAnnotation(id: String)
}
