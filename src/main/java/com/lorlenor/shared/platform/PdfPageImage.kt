/*
 * Rendered page pixels, row by row, width times height entries in argb.
 */
package com.lorlenor.shared.platform

data class PdfPageImage(
    val width: Int,
    val height: Int,
    /** ARGB_8888，每像素 0x AARRGGBB */
    val argb: IntArray,
)
