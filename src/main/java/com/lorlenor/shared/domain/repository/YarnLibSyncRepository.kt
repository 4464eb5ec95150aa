/*
 * Exposes yarn-library sync status as a StateFlow and a suspend trigger with a force flag.
 */
package com.lorlenor.shared.domain.repository

import kotlinx.coroutines.flow.StateFlow

/**
 * 纱线库版本同步。
 */
interface YarnLibSyncRepository {
    val state: StateFlow<YarnLibSyncState>

    suspend fun syncIfNeeded(force: Boolean = false)
}
