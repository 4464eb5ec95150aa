/*
 * Refreshes remote config, then runs the yarn library sync; the sync waits for the refresh and is
 * skipped if it throws.
 */
package com.lorlenor.app.ui

import com.lorlenor.shared.domain.repository.RemoteConfigRepository
import com.lorlenor.shared.domain.repository.YarnLibSyncRepository

/** 刷新远程配置，然后按需同步毛线库 */
internal suspend fun refreshRemoteConfig(
    remoteConfigRepo: RemoteConfigRepository,
    yarnLibSync: YarnLibSyncRepository,
) {
    remoteConfigRepo.refresh(false)
    yarnLibSync.syncIfNeeded()
}
