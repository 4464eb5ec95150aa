/*
 * Carries one yarn entry as an immutable value with snake_case fields.
 */
package com.lorlenor.shared.data.db

/**
 * The flags for_sale, sold, liked and is_draft are typed Long, not Boolean. As a data class,
 * equality and copy cover every listed field.
 */
data class Yarn(
    val id: String,
    val name: String,
    val brand: String?,
    val color_name: String,
    val color_hex: String?,
    val weight: String,
    val nm_value: Double?,
    val thickness_mode: String,
    val fiber: String,
    val price: Double?,
    val total_grams: Double?,
    val remaining_grams: Double?,
    val gauge_stitches: Double?,
    val gauge_rows: Double?,
    val gauge_needle_mm: Double?,
    val barcode: String?,
    val image_paths: String,
    val color_card_image_path: String?,
    val notes: String?,
    val for_sale: Long,
    val sold: Long,
    val liked: Long,
    val purchase_channel: String?,
    val storage_location: String?,
    val purchased_at: Long?,
    val yarn_form: String?,
    val is_draft: Long,
    val created_at: Long,
    val updated_at: Long,
)
