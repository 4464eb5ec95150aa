/*
 * Keeps a single local entitlement row through SQLDelight queries: isPro streams a Boolean that
 * re-emits on each change, current reads the row once off the main thread, and setProUnlocked
 * upserts it.
 */
package com.lorlenor.shared.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.lorlenor.shared.data.db.EntitlementQueries
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.mapper.toDomain
import com.lorlenor.shared.domain.model.Entitlement
import com.lorlenor.shared.domain.repository.EntitlementRepository
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class EntitlementRepositoryImpl(
    private val db: LorlenorDatabase,
) : EntitlementRepository {

    /**
     * The getter reads the queries object from the database on each access instead of keeping it
     * in a field.
     */
    private val queries: EntitlementQueries get() = db.entitlementQueries

    // A missing row means free tier.
    override fun isPro(): Flow<Boolean> = queries.selectLocal()
        .asFlow()
        .mapToOneOrNull(Dispatchers.Default)
        .map { it != null && it.is_pro != 0L }

    /**
     * With no row, this returns a non-pro entitlement with every other field null, which agrees
     * with isPro.
     */
    override suspend fun current(): Entitlement = withContext(Dispatchers.Default) {
        queries.selectLocal().executeAsOneOrNull()?.toDomain()
            ?: Entitlement(false, null, null, null)
    }

    override suspend fun setProUnlocked(
        unlocked: Boolean,
        productId: String?,
        token: String?,
    ) = withContext(Dispatchers.Default) {
        // Locking stores a null unlocked_at, while productId and token are saved as passed in
        // either case.
        queries.upsertLocal(
            is_pro = if (unlocked) 1L else 0L,
            product_id = productId,
            purchase_token = token,
            unlocked_at = if (unlocked) currentTimeMillis() else null,
        )
    }
}
