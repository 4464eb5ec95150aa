/*
 * Holds one yarn entry as a data class of read-only properties: identity, color, weight and
 * thickness, fiber, price, gram amounts, gauge, barcode, images, sale/like/draft flags and
 * timestamps; its one method chooses which image stands for the color card.
 */
package com.lorlenor.shared.domain.model

/**
 * Optional trailing properties default to null or false, so callers can omit them; data-class
 * equality compares every property, including imagePaths and both timestamps.
 */
data class Yarn(
    val id: String,
    val name: String,
    val brand: String?,
    val colorName: String,
    val colorHex: String?,
    val weight: YarnWeight,
    val nmValue: Double?,
    val thicknessMode: ThicknessMode,
    val fiber: String,
    val price: Double?,
    val totalGrams: Double?,
    val remainingGrams: Double?,
    val gaugeStitches: Double?,
    val gaugeRows: Double?,
    val gaugeNeedleMm: Double?,
    val barcode: String?,
    val imagePaths: List<String>,
    val colorCardImagePath: String? = null,
    val notes: String?,
    val forSale: Boolean,
    val sold: Boolean = false,
    val liked: Boolean = false,
    val purchaseChannel: String? = null,
    val storageLocation: String? = null,
    val purchasedAt: Long? = null,
    val yarnForm: YarnForm? = null,
    val isDraft: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * Path of the dedicated color-card photo, or — when it is unset, blank or not among
     * [imagePaths] — the first image.
     */
    fun colorCardPath(): String? =
        colorCardImagePath?.takeIf { it.isNotBlank() && it in imagePaths }
            ?: imagePaths.firstOrNull()
}
