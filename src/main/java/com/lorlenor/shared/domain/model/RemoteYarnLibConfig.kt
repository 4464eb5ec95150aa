/*
 * Serializable config whose fields all default, so missing keys decode as zero or empty.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoteYarnLibConfig(
    val version: Int = 0,
    val forceUpdateBelow: Int = 0,
    val cdnBaseUrl: String = "",
)
