/*
 * Keeps named categories per CategoryKind and records which items belong to each. Both are read as
 * Flows and changed through suspend calls.
 */
package com.lorlenor.shared.domain.repository

import com.lorlenor.shared.domain.model.CategoryKind
import com.lorlenor.shared.domain.model.ItemCategory
import kotlinx.coroutines.flow.Flow

interface CategoryRepository {
    fun observeCategories(kind: CategoryKind): Flow<List<ItemCategory>>
    suspend fun createCategory(kind: CategoryKind, name: String): ItemCategory
    suspend fun renameCategory(id: String, name: String)
    suspend fun deleteCategory(id: String)
    fun observeMembership(kind: CategoryKind): Flow<Map<String, Set<String>>>
    /**
     * Toggles one category–item link: true adds the item, false removes it.
     */
    suspend fun setMembership(categoryId: String, itemId: String, inCategory: Boolean)
    /**
     * Clears the item's links to every category in one call.
     */
    suspend fun unlinkAllForItem(itemId: String)
}
