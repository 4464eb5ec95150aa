package com.lorlenor.shared.domain.repository

import com.lorlenor.shared.domain.model.RemoteConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * 远程配置仓库。
 */
interface RemoteConfigRepository {
    /**
     * Never null: the bundled defaults stand in until a config is fetched or cached.
     */
    val config: StateFlow<RemoteConfig>

    /**
     * 是否阻断进入应用。
     */
    val blockReason: StateFlow<RemoteConfigBlockReason?>

    suspend fun refresh(force: Boolean = false)
}
