package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

/**
 * 支付状态响应 DTO
 */
@Serializable
data class ProPayStatusResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val orderId: String? = null,
    val status: String? = null,
    val channel: String? = null,
    val amountFen: Int? = null,         // 分
    val amountYuan: String? = null,     // 元字符串
    val productId: String? = null,
    val token: String? = null,
    val code: String? = null,
    val paidAt: Long? = null,
    val sandbox: Boolean? = null
)
