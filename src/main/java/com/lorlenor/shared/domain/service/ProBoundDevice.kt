/*
 * Serializable record of a bound device; every field has a default, so decoding tolerates missing
 * keys.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

@Serializable
data class ProBoundDevice(
    val deviceId: String = "",
    val label: String = "",
    val boundAt: Long? = null,
)
