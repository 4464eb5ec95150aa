/*
 * Closed set of reasons to block the app: a version requirement carrying minimum and latest
 * version strings, or a maintenance message.
 */
package com.lorlenor.shared.domain.repository

/**
 * 远程配置阻断原因。
 *
 * - **UpdateRequired**：须升级到不低于 [UpdateRequired.minVersion] 的版本。
 * - **Maintenance**：服务端维护中。
 */
sealed interface RemoteConfigBlockReason {
    data class UpdateRequired(
        val minVersion: String,
        val latestVersion: String,
    ) : RemoteConfigBlockReason

    data class Maintenance(val message: String) : RemoteConfigBlockReason
}
