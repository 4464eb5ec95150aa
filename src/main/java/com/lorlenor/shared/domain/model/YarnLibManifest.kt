package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

/**
 * Manifest describing a published yarn-library version and its bundle.
 *
 * Every field is defaulted, so a response that omits any of them still deserializes.
 * `bundleUrl` defaults to the bundle.zip path.
 */
@Serializable
data class YarnLibManifest(
    val version: Int = 0,
    val bundleUrl: String = "/v1/yarnlib/bundle.zip",
    val sha256: String? = null,
    val bytes: Long? = null,
    val releasedAt: String? = null,
    val notes: String? = null,
)
