/*
 * Holds one prebuilt RemoteConfig used as the bundled fallback.
 */
package com.lorlenor.shared.domain.model

/**
 * 远程配置的"打包内置兜底默认值"（bundled default）。
 */
object RemoteConfigDefaults {
    /**
     * Differs from RemoteConfig() only in latestAppVersion; the other values passed here equal the
     * constructor defaults.
     */
    val bundled: RemoteConfig = RemoteConfig(
        configVersion = 1,
        minSupportedAppVersion = "0.0.0",
        latestAppVersion = "0.3.0-yarn-lib",
        apiBaseUrl = RemoteConfig.DEFAULT_API_BASE_URL,
        // 其余字段使用各自的默认值。
    )
}
