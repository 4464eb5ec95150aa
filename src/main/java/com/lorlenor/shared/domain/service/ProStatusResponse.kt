/*
 * Serializable reply model whose every field has a default, so kotlinx.serialization decodes
 * absent keys as false or null.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

@Serializable
data class ProStatusResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val code: String? = null,
    val revoked: Boolean? = null,
    val maxDevices: Int? = null,
    val deviceCount: Int? = null,
    val devices: List<ProBoundDevice>? = null,
    val note: String? = null,
)
