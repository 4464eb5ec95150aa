/*
 * Decodes in two passes. A bounds-only pass reads the size and picks a power-of-two sample size,
 * then the real decode runs. A final scale brings the longer edge down to exactly the bound. The
 * pixels are then copied row by row into an ArgbImage.
 */
package com.lorlenor.app.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.lorlenor.shared.domain.model.ArgbImage
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Decodes an image (content/file URI or plain path) to ARGB pixels, the longer edge scaled down
 * to at most [maxSide]; callers name the bound maxEdge or maxSide.
 */
object ImageArgbDecoder : KoinComponent {

    /**
     * A bound of 0 or less means no bound: the sample stays 1 and nothing is scaled. Throws when
     * the source can't be opened or decoded.
     */
    suspend fun decode(uriOrPath: String, maxEdge: Int = 0, maxSide: Int = maxEdge): ArgbImage =
        withContext(Dispatchers.IO) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open(uriOrPath).use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // The sample doubles only while halving once more still leaves the longer edge at or
            // above maxSide, so the decode never drops below the bound; e.g. 4000 px with maxSide
            // 1000 gives sample 4, decoding at about 1000 px.
            while (maxSide > 0 && maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded = open(uriOrPath).use { BitmapFactory.decodeStream(it, null, options) }
                ?: error("无法读取图片")
            val longest = maxOf(decoded.width, decoded.height)
            // Scales only when the decoded edge is longer than maxSide, and keeps each side at
            // least 1 px.
            val bitmap = if (maxSide in 1 until longest) {
                val scale = maxSide.toFloat() / longest
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * scale).toInt().coerceAtLeast(1),
                    (decoded.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                decoded
            }
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            ArgbImage(bitmap.width, bitmap.height, pixels)
        }

    private fun open(uriOrPath: String): InputStream =
        if (uriOrPath.startsWith("content:") || uriOrPath.startsWith("file:")) {
            get<Context>().contentResolver.openInputStream(Uri.parse(uriOrPath))
                ?: error("无法读取图片")
        } else {
            File(uriOrPath).inputStream()
        }
}
