/*
 * Decodes a card image at a maximum edge of 128 into one representative ARGB, or null on failure.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.app.platform.ImageArgbDecoder

suspend fun decodeColorCardArgb(path: String): Int? {
    return runCatching {
        val swatch = ImageArgbDecoder.decode(path, maxEdge = 128)
        representativeArgbFromSwatch(swatch)
    }.getOrNull()
}
