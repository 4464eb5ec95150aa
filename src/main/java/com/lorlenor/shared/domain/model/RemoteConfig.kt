/*
 * Describes the remote configuration as a kotlinx.serialization data class; every property has a
 * default, so a decoded payload that omits a field, or a whole nested section, gets that default
 * instead of failing.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

/**
 * 远程配置。
 *
 * 任一字段缺失时均采用此处的默认值。
 */
@Serializable
data class RemoteConfig(
    val configVersion: Int = 1,
    val minSupportedAppVersion: String = "0.0.0",
    val latestAppVersion: String = "0.0.0",
    val maintenance: RemoteMaintenance = RemoteMaintenance(),
    val apiBaseUrl: String = DEFAULT_API_BASE_URL,
    val features: RemoteFeatures = RemoteFeatures(),
    val endpoints: RemoteEndpoints = RemoteEndpoints(),
    val ai: RemoteAiConfig = RemoteAiConfig(),
    val yarnlib: RemoteYarnLibConfig = RemoteYarnLibConfig(),
    val promo: RemotePromoConfig = RemotePromoConfig(),
) {
    /**
     * Kept as a const so the apiBaseUrl default and RemoteConfigDefaults.bundled share one
     * compile-time value.
     */
    companion object {
        /** 默认 API base。 */
        const val DEFAULT_API_BASE_URL = "https://api.app-service.example"
    }
}
