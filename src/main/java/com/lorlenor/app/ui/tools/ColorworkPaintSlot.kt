package com.lorlenor.app.ui.tools

/** A yarn or custom color that can be selected for painting. */
data class ColorworkPaintSlot(
    val id: String,
    val markerNo: Int,
    val label: String,
    val subtitle: String = "",
    /** Long one-line name of the color. */
    val titleLine: String = "",
    val argb: Int,
    val source: ColorworkPaintSource,
    val localYarnId: String? = null,
    val vendorId: String? = null,
    val productId: String? = null,
    val colorCode: String? = null,
    val imagePath: String? = null,
)
