package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

/** 激活响应 */
@Serializable
data class ProActivateResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val productId: String? = null,
    val code: String? = null,
    val token: String? = null,
    val maxDevices: Int? = null,
    val devices: List<ProBoundDevice>? = null,
    val unlockedAt: Long? = null,
)
