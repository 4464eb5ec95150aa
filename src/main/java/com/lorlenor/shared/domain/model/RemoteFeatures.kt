/*
 * Holds feature switches decoded with kotlinx.serialization; every flag defaults to true, so a
 * flag absent from the input stays on.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoteFeatures(
    val aiAssistantEnabled: Boolean = true,
    val colorworkEnabled: Boolean = true,
    val scanRequireYarnPrefix: Boolean = true,
    val promoBannerEnabled: Boolean = true,
)
