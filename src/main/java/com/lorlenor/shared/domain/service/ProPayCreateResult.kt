package com.lorlenor.shared.domain.service

/**
 * KMP 域层 — Pro 支付下单结果
 *
 * - 成功: [Success] 携带 orderId, payUrl, channel, amountYuan, sandbox, title
 * - 失败: [Error] 携带错误信息
 */

sealed class ProPayCreateResult {
    /**
     * Every field here is non-null, unlike the nullable fields of ProPayCreateResponse.
     */
    data class Success(
        val orderId: String,
        val payUrl: String,
        val channel: PayChannel,
        val amountYuan: String,
        val sandbox: Boolean,
        val title: String
    ) : ProPayCreateResult()

    /**
     * Carries only a message string, with no order details.
     */
    data class Error(val message: String) : ProPayCreateResult()
}
