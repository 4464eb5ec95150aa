package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

/**
 * 后端返回结构(kotlinx.serialization):
 * - 成功: `{ ok: true, orderId, channel, amountFen, amountYuan, payUrl, sandbox, title }`
 * - 失败: `{ ok: false, error }`
 *
 * 所有字段均有默认值,缺省时为 false / null。
 */
@Serializable
data class ProPayCreateResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val orderId: String? = null,
    val channel: String? = null,
    val amountFen: Int? = null,
    val amountYuan: String? = null,
    val payUrl: String? = null,
    val sandbox: Boolean? = null,
    val title: String? = null
)
