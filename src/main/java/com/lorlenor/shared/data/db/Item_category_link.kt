/*
 * Immutable row pairing a category id with an item id.
 */
package com.lorlenor.shared.data.db

data class Item_category_link(
    val category_id: String,
    val item_id: String,
)
