/*
 * Immutable row shape for a category with name, kind and sort position.
 */
package com.lorlenor.shared.data.db

data class Item_category(
    val id: String,
    val name: String,
    val kind: String,
    val sort_order: Long,
    val created_at: Long,
)
