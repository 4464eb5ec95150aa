/*
 * Stores and watches item categories and their item links through SQLDelight queries. Each read
 * method turns a query into a Flow that emits again whenever the queried tables change, mapping
 * rows on Dispatchers.Default. Each write method runs its queries on that same dispatcher. New
 * categories get trimmed names and go after the highest existing sort order of their kind.
 */
package com.lorlenor.shared.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.lorlenor.shared.data.db.CategoryQueries
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.domain.model.CategoryKind
import com.lorlenor.shared.domain.model.ItemCategory
import com.lorlenor.shared.domain.repository.CategoryRepository
import com.lorlenor.shared.platform.currentTimeMillis
import com.lorlenor.shared.platform.randomUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 分类仓库的 SQLDelight 实现。
 */
class CategoryRepositoryImpl(private val db: LorlenorDatabase) : CategoryRepository {

    /**
     * The getter reads db.categoryQueries again on every access instead of caching it.
     */
    private val queries: CategoryQueries get() = db.categoryQueries

    /**
     * Emits the categories of one kind, parsing the stored kind text back with
     * CategoryKind.fromStorage and narrowing sort_order from Long to Int.
     */
    override fun observeCategories(kind: CategoryKind): Flow<List<ItemCategory>> =
        queries.selectByKind(kind.name)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.map {
                    ItemCategory(
                        id = it.id,
                        name = it.name,
                        kind = CategoryKind.fromStorage(it.kind),
                        sortOrder = it.sort_order.toInt(),
                        createdAt = it.created_at,
                    )
                }
            }

    /**
     * Maps each item id to the set of category ids it belongs to. Items with no links are missing
     * from the map, and repeated links collapse into one set entry.
     */
    override fun observeMembership(kind: CategoryKind): Flow<Map<String, Set<String>>> =
        queries.selectLinksByKind(kind.name)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                // 按物品聚合成员分类 id 集合。
                rows.groupBy { it.item_id }
                    .mapValues { (_, links) -> links.map { it.category_id }.toSet() }
            }

    override suspend fun createCategory(kind: CategoryKind, name: String): ItemCategory =
        withContext(Dispatchers.Default) {
            val trimmed = name.trim()
            // A blank or whitespace-only name throws IllegalArgumentException before any query
            // runs.
            require(trimmed.isNotEmpty()) { "分类名不能为空" }
            // MAX is null when the kind has no categories, so the first one gets 0. If the current
            // maximum is 4, the new category gets 5.
            val nextOrder = (queries.maxSortOrder(kind.name).executeAsOne().MAX ?: -1L) + 1L
            val category = ItemCategory(
                id = randomUuid(),
                name = trimmed,
                kind = kind,
                sortOrder = nextOrder.toInt(),
                createdAt = currentTimeMillis(),
            )
            queries.insertCategory(
                id = category.id,
                name = category.name,
                kind = category.kind.name,
                sort_order = category.sortOrder.toLong(),
                created_at = category.createdAt,
            )
            // Returns the object built here rather than reading the row back from the database.
            category
        }

    override suspend fun renameCategory(id: String, name: String): Unit =
        withContext(Dispatchers.Default) {
            val trimmed = name.trim()
            require(trimmed.isNotEmpty()) { "分类名不能为空" }
            queries.updateCategoryName(trimmed, id)
        }

    override suspend fun deleteCategory(id: String): Unit =
        withContext(Dispatchers.Default) {
            // 先解除成员关联，再删除分类。
            queries.unlinkAllForCategory(id)
            // Links are removed first so no membership rows still point at the deleted category
            // id.
            queries.deleteCategory(id)
        }

    override suspend fun setMembership(categoryId: String, itemId: String, inCategory: Boolean): Unit =
        withContext(Dispatchers.Default) {
            // True adds the item to the category and false removes it.
            if (inCategory) queries.link(categoryId, itemId) else queries.unlink(categoryId, itemId)
        }

    override suspend fun unlinkAllForItem(itemId: String): Unit =
        withContext(Dispatchers.Default) { queries.unlinkAllForItem(itemId) }
}
