package com.lorlenor.shared.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.lorlenor.shared.data.db.ProjectQueries
import com.lorlenor.shared.data.db.YarnQueries
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.db.Yarn as DbYarn
import com.lorlenor.shared.data.mapper.encodeJsonStringList
import com.lorlenor.shared.data.mapper.toDomain
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnFilter
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.yarn.applyYarnFilter
import com.lorlenor.shared.platform.currentTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * SQLDelight implementation of [YarnRepository].
 *
 * [Yarn.imagePaths] is stored as a JSON-encoded string list.
 * All queries run on [Dispatchers.Default].
 */
class YarnRepositoryImpl(private val db: LorlenorDatabase) : YarnRepository {

    /**
     * A getter, so db.yarnQueries is read again on every access rather than held in a field.
     */
    private val queries: YarnQueries get() = db.yarnQueries

    private val projectQueries: ProjectQueries get() = db.projectQueries

    /**
     * The filter runs in Kotlin after every row is mapped, not in SQL, so each table change maps
     * the whole table before applyYarnFilter narrows it.
     */
    override fun observeAll(filter: YarnFilter): Flow<List<Yarn>> =
        queries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.map(DbYarn::toDomain).applyYarnFilter(filter)
            }

    override suspend fun getById(id: String): Yarn? =
        withContext(Dispatchers.Default) {
            queries.selectById(id).executeAsOneOrNull()?.toDomain()
        }

    override suspend fun findByBarcode(barcode: String): Yarn? =
        withContext(Dispatchers.Default) {
            // Surrounding whitespace is dropped before the lookup, so " 4006 " is looked up as
            // "4006".
            val trimmed = barcode.trim()
            // An empty or whitespace-only barcode returns null without touching the database.
            if (trimmed.isEmpty()) return@withContext null
            // executeAsOneOrNull throws if more than one row matches, so this relies on barcodes
            // being unique among stored rows.
            queries.selectByBarcode(trimmed).executeAsOneOrNull()?.toDomain()
        }

    override suspend fun upsert(yarn: Yarn) {
        withContext(Dispatchers.Default) {
            // Whether the row already exists decides between insert and update, so callers use one
            // method for both new and edited yarns.
            val existing = queries.selectById(yarn.id).executeAsOneOrNull()
            val imagePathsJson = encodeJsonStringList(yarn.imagePaths)
            if (existing == null) {
                // Enums are stored by name and booleans as 1L or 0L. Optional text fields that are
                // blank become null, so a barcode of "  " is stored as null.
                queries.insert(
                    id = yarn.id,
                    name = yarn.name,
                    brand = yarn.brand,
                    color_name = yarn.colorName,
                    color_hex = yarn.colorHex,
                    weight = yarn.weight.name,
                    nm_value = yarn.nmValue,
                    thickness_mode = yarn.thicknessMode.name,
                    fiber = yarn.fiber,
                    price = yarn.price,
                    total_grams = yarn.totalGrams,
                    remaining_grams = yarn.remainingGrams,
                    gauge_stitches = yarn.gaugeStitches,
                    gauge_rows = yarn.gaugeRows,
                    gauge_needle_mm = yarn.gaugeNeedleMm,
                    barcode = yarn.barcode?.takeIf { it.isNotBlank() },
                    image_paths = imagePathsJson,
                    color_card_image_path = yarn.colorCardImagePath?.takeIf { it.isNotBlank() },
                    notes = yarn.notes,
                    for_sale = if (yarn.forSale) 1L else 0L,
                    sold = if (yarn.sold) 1L else 0L,
                    liked = if (yarn.liked) 1L else 0L,
                    purchase_channel = yarn.purchaseChannel?.takeIf { it.isNotBlank() },
                    storage_location = yarn.storageLocation?.takeIf { it.isNotBlank() },
                    purchased_at = yarn.purchasedAt,
                    yarn_form = yarn.yarnForm?.name,
                    is_draft = if (yarn.isDraft) 1L else 0L,
                    created_at = yarn.createdAt,
                    updated_at = yarn.updatedAt,
                )
            } else {
                // created_at is left out here, so an edit keeps the original creation time
                // whatever yarn.createdAt holds.
                queries.update(
                    name = yarn.name,
                    brand = yarn.brand,
                    color_name = yarn.colorName,
                    color_hex = yarn.colorHex,
                    weight = yarn.weight.name,
                    nm_value = yarn.nmValue,
                    thickness_mode = yarn.thicknessMode.name,
                    fiber = yarn.fiber,
                    price = yarn.price,
                    total_grams = yarn.totalGrams,
                    remaining_grams = yarn.remainingGrams,
                    gauge_stitches = yarn.gaugeStitches,
                    gauge_rows = yarn.gaugeRows,
                    gauge_needle_mm = yarn.gaugeNeedleMm,
                    barcode = yarn.barcode?.takeIf { it.isNotBlank() },
                    image_paths = imagePathsJson,
                    color_card_image_path = yarn.colorCardImagePath?.takeIf { it.isNotBlank() },
                    notes = yarn.notes,
                    for_sale = if (yarn.forSale) 1L else 0L,
                    sold = if (yarn.sold) 1L else 0L,
                    liked = if (yarn.liked) 1L else 0L,
                    purchase_channel = yarn.purchaseChannel?.takeIf { it.isNotBlank() },
                    storage_location = yarn.storageLocation?.takeIf { it.isNotBlank() },
                    purchased_at = yarn.purchasedAt,
                    yarn_form = yarn.yarnForm?.name,
                    is_draft = if (yarn.isDraft) 1L else 0L,
                    updated_at = yarn.updatedAt,
                    id = yarn.id,
                )
            }
        }
    }

    override suspend fun delete(id: String) {
        withContext(Dispatchers.Default) {
            // Category links are removed before the yarn row so that no link is left pointing at a
            // deleted id.
            db.categoryQueries.unlinkAllForItem(id)
            queries.deleteById(id)
        }
    }

    override suspend fun listAll(): List<Yarn> =
        withContext(Dispatchers.Default) {
            queries.selectAll().executeAsList().map(DbYarn::toDomain)
        }

    override suspend fun projectsUsingYarn(yarnId: String): List<Project> =
        withContext(Dispatchers.Default) {
            // Each matching project runs one more query for its yarn ids, so three projects cost
            // four queries in all.
            projectQueries.selectByYarnId(yarnId).executeAsList().map { row ->
                val yarnIds = projectQueries.selectYarnIds(row.id).executeAsList()
                // The project is built with its full list of yarn ids, not just the one asked
                // about.
                row.toDomain(yarnIds)
            }
        }

    override suspend fun renameStorageLocation(from: String, to: String?) {
        // Matching ignores case, so "Shelf A" also renames "shelf a". A yarn with a null location
        // never matches, because from cannot be null.
        for (y in listAll()) if (y.storageLocation.equals(from, ignoreCase = true)) {
            // A null target clears the field. A target of "  " trims to "" and upsert then stores
            // it as null. Each changed yarn gets its own fresh updatedAt.
            upsert(y.copy(storageLocation = to?.trim(), updatedAt = currentTimeMillis()))
        }
    }

    override suspend fun renamePurchaseChannel(from: String, to: String?) {
        // Uses the same case-insensitive match as renameStorageLocation, applied to the purchase
        // channel.
        for (y in listAll()) if (y.purchaseChannel.equals(from, ignoreCase = true)) {
            upsert(y.copy(purchaseChannel = to?.trim(), updatedAt = currentTimeMillis()))
        }
    }
}
