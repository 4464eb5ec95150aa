/*
 * Converts hex color strings to packed ARGB ints and averages a swatch image into one opaque
 * representative color.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.app.ui.tools.stockinette.MakeStitch
import com.lorlenor.shared.domain.model.ArgbImage

fun hexToArgbOrNull(hex: String?): Int? {
    val clean = hex?.removePrefix("#")?.trim().orEmpty()
    if (clean.isEmpty()) return null
    val value = clean.toLongOrNull(16) ?: return null
    // Six digits get full alpha ("#FF8800" gives 0xFFFF8800), eight digits are read as AARRGGBB,
    // and any other length gives null.
    return when (clean.length) {
        6 -> (0xFF000000L or value).toInt()
        8 -> value.toInt()
        else -> null
    }
}

fun hexToArgb(hex: String?): Int = hexToArgbOrNull(hex) ?: 0xFFFAFAFA.toInt()

fun representativeArgbFromSwatch(img: ArgbImage): Int {
    var r = 0L
    var g = 0L
    var b = 0L
    var n = 0L
    for (p in img.pixels) {
        val a = (p ushr 24) and 0xFF
        // Pixels with alpha under 40, or with every channel at 245 or above, are skipped;
        // 0xFF102030 and 0xFF304050 average to 0xFF203040.
        if (a < 40) continue
        val pr = (p shr 16) and 0xFF
        val pg = (p shr 8) and 0xFF
        val pb = p and 0xFF
        if (pr < 245 || pg < 245 || pb < 245) {
            r += pr
            g += pg
            b += pb
            n++
        }
    }
    // Falls back to MakeStitch.meanColor when no pixel qualified.
    if (n == 0L) return MakeStitch.meanColor(img)
    return (0xFF shl 24) or
        (((r / n).toInt() and 0xFF) shl 16) or
        (((g / n).toInt() and 0xFF) shl 8) or
        ((b / n).toInt() and 0xFF)
}
