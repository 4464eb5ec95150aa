/*
 * Groups the relative API paths into one serializable value that has a default for each path.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

/**
 * When this is decoded, a path missing from the input keeps its default, so partial input
 * overrides only the paths it lists.
 */
@Serializable
data class RemoteEndpoints(
    val yarnlibManifest: String = "/v1/yarnlib/manifest",
    val promos: String = "/v1/promos",
    val aiChat: String = "/v1/ai/chat",
    val proActivate: String = "/v1/pro/activate",
    val proStatus: String = "/v1/pro/status",
    val proPayCreate: String = "/v1/pro/pay/create",
    val proPayStatus: String = "/v1/pro/pay/status",
)
