/*
 * Suspending in-app purchase calls that report outcomes as BillingPurchaseResult, plus a plain
 * close.
 */
package com.lorlenor.shared.platform

/** 平台内购网关。 */
interface BillingGateway {
    suspend fun start()
    suspend fun queryProProductTitle(): String?
    suspend fun purchasePro(): BillingPurchaseResult
    suspend fun restorePurchases(): BillingPurchaseResult
    fun close()
}
