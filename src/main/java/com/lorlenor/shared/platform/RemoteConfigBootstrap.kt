package com.lorlenor.shared.platform

/**
 * Platform bootstrap parameters for loading the remote config.
 */
data class RemoteConfigBootstrap(
    val configUrl: String,
    val appVersionName: String,
)
