/*
 * Holds one pending order id across components; offer trims it and ignores null or blank ids
 * without clearing, and consume returns the id, then clears it.
 */
package com.lorlenor.shared.platform

/** 暂存支付返回的订单 ID，供之后取出处理。 */
object ProPayReturnBridge {
    /** 待处理的订单 ID；consume 取出后清空。 */
    @Volatile
    var pendingOrderId: String? = null

    fun offer(orderId: String?) {
        val id = orderId?.trim().orEmpty()
        if (id.isNotEmpty()) pendingOrderId = id
    }

    fun consume(): String? {
        val id = pendingOrderId
        pendingOrderId = null
        return id
    }
}
