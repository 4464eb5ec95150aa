/*
 * Immutable snapshot: versions default to 0 and syncing to false.
 */
package com.lorlenor.shared.domain.repository

data class YarnLibSyncState(
    val localVersion: Int = 0,
    val remoteVersion: Int = 0,
    val syncing: Boolean = false,
    val lastMessage: String? = null,
)
