/*
 * Immutable category record carrying a kind and an integer sort position.
 */
package com.lorlenor.shared.domain.model

data class ItemCategory(
    val id: String,
    val name: String,
    val kind: CategoryKind,
    val sortOrder: Int,
    val createdAt: Long,
)
