/*
 * Keeps a stash of pattern ids and a display name for it in a SQLDelight database. Both are
 * exposed as flows that re-query on table changes and map rows on Dispatchers.Default, and they
 * are changed through suspend functions running on the same dispatcher.
 */
package com.lorlenor.shared.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.lorlenor.shared.data.db.KnitStashQueries
import com.lorlenor.shared.data.db.MetaQueries
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.domain.repository.KnitStashRepository
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class KnitStashRepositoryImpl(
    private val db: LorlenorDatabase,
) : KnitStashRepository {

    /**
     * Read from the database on each access instead of stored in a field.
     */
    private val stashQueries: KnitStashQueries
        get() = db.knitStashQueries

    private val metaQueries: MetaQueries
        get() = db.metaQueries

    override fun observeListName(): Flow<String> =
        metaQueries.selectMeta(KEY_LIST_NAME)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.firstOrNull()?.value_?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_NAME
            }

    override suspend fun setListName(name: String) = withContext(Dispatchers.Default) {
        // Example: "  " is stored as DEFAULT_NAME, and " Socks " is stored as "Socks".
        val normalized = name.trim().ifBlank { DEFAULT_NAME }
        metaQueries.upsertMeta(KEY_LIST_NAME, normalized)
    }

    override fun observePatternIds(): Flow<Set<String>> =
        stashQueries.selectPatternIds()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { it.toSet() }

    override suspend fun add(patternId: String) = withContext(Dispatchers.Default) {
        val id = patternId.trim()
        // Throws IllegalArgumentException for an empty or all-whitespace id before anything is
        // inserted.
        require(id.isNotEmpty())
        stashQueries.insert(
            pattern_id = id,
            added_at = currentTimeMillis(),
        )
    }

    override suspend fun remove(patternId: String) = withContext(Dispatchers.Default) {
        stashQueries.deleteByPatternId(pattern_id = patternId)
    }

    override suspend fun contains(patternId: String): Boolean = withContext(Dispatchers.Default) {
        // The query returns a count, and any value above zero means the id is present.
        stashQueries.contains(pattern_id = patternId).executeAsOne() > 0L
    }

    companion object {
        private const val KEY_LIST_NAME = "knit_stash_list_name"
        const val DEFAULT_NAME = "待织清单"
    }
}
