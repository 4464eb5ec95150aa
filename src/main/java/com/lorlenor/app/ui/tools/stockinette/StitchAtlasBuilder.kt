/*
 * Builds one SlotStitchAtlas per paint slot, concurrently on the IO dispatcher. Each slot's
 * texture comes from its image path, or else from a solid texture of its color. MakeStitch turns
 * that texture into VARIANTS seeded stitches, and each stitch is paired with a shadow blurred from
 * its alpha.
 */
package com.lorlenor.app.ui.tools.stockinette

import com.lorlenor.app.platform.ImageArgbDecoder
import com.lorlenor.app.platform.toImageBitmap
import com.lorlenor.app.ui.tools.ColorworkPaintSlot
import com.lorlenor.shared.domain.model.ArgbImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Builds the per-slot stitch atlases. */
object StitchAtlasBuilder {

    suspend fun build(slots: List<ColorworkPaintSlot>): List<SlotStitchAtlas> =
        withContext(Dispatchers.IO) {
            coroutineScope {
                // map preserves order, so the results are index-matched to slots; if one build
                // fails, the others are cancelled and the failure is rethrown.
                slots.map { slot -> async { buildOne(slot) } }.awaitAll()
            }
        }

    private suspend fun buildOne(slot: ColorworkPaintSlot): SlotStitchAtlas {
        val source = loadTexture(slot)
        val mean = MakeStitch.meanColor(source)
        val variants = mutableListOf<androidx.compose.ui.graphics.ImageBitmap>()
        val shadows = mutableListOf<androidx.compose.ui.graphics.ImageBitmap>()
        for (v in 0 until StockinetteGeom.VARIANTS) {
            // Seeds differ by 100 per variant and by the id hash per slot; for example, hash 7 and
            // v 2 give 217 + 200 = 417.
            val stitch = MakeStitch.make(source, slot.id.hashCode() * 31 + v * 100)
            variants += stitch.toImageBitmap()
            shadows += makeShadow(stitch).toImageBitmap()
        }
        return SlotStitchAtlas(slot.id, mean, variants, shadows)
    }

    private suspend fun loadTexture(slot: ColorworkPaintSlot): ArgbImage {
        var decoded: ArgbImage? = null
        val path = slot.imagePath
        if (!path.isNullOrBlank()) {
            // Any decode exception becomes null, so an unreadable file falls back to the solid
            // texture.
            decoded = runCatching { ImageArgbDecoder.decode(path, 192) }.getOrNull()
        }
        return decoded ?: MakeStitch.solidTexture(slot.argb, 96)
    }

    /** Soft multi-direction dark shade, alpha baked. */
    private fun makeShadow(stitch: ArgbImage): ArgbImage {
        val w = stitch.width
        val h = stitch.height
        val strength = 0.16
        val out = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                var sum = 0
                var count = 0
                // This is a 5x5 alpha box blur clipped at the edges; count is 9 at a corner and 25
                // inside, and never zero.
                for (dy in -2..2) for (dx in -2..2) {
                    val xx = x + dx
                    val yy = y + dy
                    if (xx in 0 until w && yy in 0 until h) {
                        sum += (stitch.pixels[yy * w + xx] ushr 24) and 0xff
                        count++
                    }
                }
                // Fully opaque surroundings give 255 * 0.16 = 40.8, which is truncated to 40.
                val a = ((sum.toDouble() / count) * strength).toInt().coerceIn(0, 255)
                // 20:24:19 RGB, baked alpha.
                out[y * w + x] = (a shl 24) or (20 shl 16) or (24 shl 8) or 19
            }
        }
        return ArgbImage(w, h, out)
    }
}
