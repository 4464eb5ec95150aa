/*
 * Keeps a set of saved pattern ids and an editable list name, both observable as Flows.
 */
package com.lorlenor.shared.domain.repository

import kotlinx.coroutines.flow.Flow

interface KnitStashRepository {
    fun observePatternIds(): Flow<Set<String>>
    suspend fun contains(patternId: String): Boolean
    suspend fun add(patternId: String)
    suspend fun remove(patternId: String)
    fun observeListName(): Flow<String>
    suspend fun setListName(name: String)
}
