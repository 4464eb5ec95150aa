/*
 * Immutable record of Pro status with optional purchase details.
 */
package com.lorlenor.shared.domain.model

data class Entitlement(
    val isPro: Boolean,
    val productId: String?,
    val purchaseToken: String?,
    val unlockedAt: Long?,
)
