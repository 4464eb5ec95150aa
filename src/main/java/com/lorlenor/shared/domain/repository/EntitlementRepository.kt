/*
 * Reports Pro status both as a Flow and as a one-shot snapshot. setProUnlocked records it with an
 * optional product id and token.
 */
package com.lorlenor.shared.domain.repository

import com.lorlenor.shared.domain.model.Entitlement
import kotlinx.coroutines.flow.Flow

interface EntitlementRepository {
    fun isPro(): Flow<Boolean>
    suspend fun current(): Entitlement
    suspend fun setProUnlocked(unlocked: Boolean, productId: String? = null, token: String? = null)
}
