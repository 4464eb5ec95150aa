// Stand-in: the platform billing service can't be had in this build. This gateway never sells or
// restores anything: every purchase and restore answers unpaid, never Success. Pro is unlocked
// only through the app's own licence and pay flows.
package com.lorlenor.shared.platform

import android.content.Context

class AndroidBillingGateway(
    @Suppress("unused") private val context: Context,
) : BillingGateway {
    override suspend fun start() = Unit

    override suspend fun queryProProductTitle(): String? = null

    override suspend fun purchasePro(): BillingPurchaseResult =
        BillingPurchaseResult.Message("应用内购买不可用")

    override suspend fun restorePurchases(): BillingPurchaseResult =
        BillingPurchaseResult.Message("没有可恢复的购买")

    override fun close() = Unit
}
