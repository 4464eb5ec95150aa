/*
 * Three purchase or restore outcomes: a product id with token, a text message, or cancellation.
 */
package com.lorlenor.shared.platform

sealed class BillingPurchaseResult {
    data class Success(
        val productId: String,
        val purchaseToken: String,
    ) : BillingPurchaseResult()

    data class Message(val text: String) : BillingPurchaseResult()

    data object Cancelled : BillingPurchaseResult()
}
