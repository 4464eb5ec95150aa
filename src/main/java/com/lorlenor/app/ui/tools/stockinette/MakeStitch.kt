/*
 * Renders one knitted V-stitch tile from a yarn texture. make crops a small inset off the texture
 * and draws every per-stitch random parameter from the seed. It then rasterises two mirrored legs
 * row by row: geometry gives each row's centre and half-width, and sample reads a bilinear texture
 * colour along the texture's diagonals. Stray fibre strokes are drawn over pixels the legs already
 * covered, and two dilated-alpha halos of the mean colour are then composited beneath.
 * solidTexture builds a grainy flat-colour texture, and every random value comes from seeded
 * Random instances.
 */
package com.lorlenor.app.ui.tools.stockinette

import com.lorlenor.shared.domain.model.ArgbImage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Renders a single stockinette V stitch tile whose yarn is sampled from a
 * texture block.
 */
object MakeStitch {

    /** A [size]×[size] tile of [argb] with a little per-pixel grain, seeded by the colour. */
    fun solidTexture(argb: Int, size: Int = 96): ArgbImage {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        val pixels = IntArray(size * size)
        // Seeding with the colour itself makes the grain identical for the same colour on every
        // call.
        val rng = Random(argb)
        for (i in pixels.indices) {
            // The upper bound is exclusive, so n is in -12..12. The same offset on all three
            // channels shifts brightness without shifting hue; for example r=250, n=10 clamps to
            // 255.
            val n = rng.nextInt(-12, 13)
            val rr = (r + n).coerceIn(0, 255)
            val gg = (g + n).coerceIn(0, 255)
            val bb = (b + n).coerceIn(0, 255)
            pixels[i] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
        }
        return ArgbImage(size, size, pixels)
    }

    /** Mean opaque colour of [texture]. */
    fun meanColor(texture: ArgbImage): Int = meanRgb(texture)

    /**
     * Renders one stitch tile from [texture], trimmed by a small inset;
     * [seed] drives the stitch's irregularities.
     */
    fun make(texture: ArgbImage, seed: Int): ArgbImage {
        // The inset is at most 5 px, or an eighth of the shorter side: 96×96 gives min(5, 12) = 5
        // and an 86×86 crop, 20×20 gives 2, and anything under 8 px gives 0.
        val margin = minOf(5, minOf(texture.width, texture.height) / 8)
        val tex = crop(
            texture, margin, margin,
            texture.width - margin, texture.height - margin,
        )
        // Taken from the cropped texture; used only for the two halos at the end.
        val mean = meanRgb(tex)
        // Hoist the texture's pixels and dimensions out of the per-pixel sampler.
        val texPx = tex.pixels
        val texW = tex.width
        val texH = tex.height

        // The draw order is significant. Inserting or reordering draws changes every later value,
        // including the fibre loop, which continues on this same generator.
        val rng = Random(seed)
        // One draw per stitch: phase, width, lean and brightness, plus per-leg
        // texture origins, leg widths, end offsets and bends.
        val phase = rng.nextDouble(0.0, 2 * PI)
        val widthStretch = rng.nextDouble(0.95, 1.07)
        val lean = rng.nextDouble(-2.0, 2.0)
        val bright = rng.nextDouble(0.98, 1.025)
        val plateauLO = doubleArrayOf(rng.nextDouble(-7.0, 7.0), rng.nextDouble(-7.0, 7.0))
        val plateauRO = doubleArrayOf(rng.nextDouble(-7.0, 7.0), rng.nextDouble(-7.0, 7.0))
        val vShape = doubleArrayOf(rng.nextDouble(0.95, 1.05), rng.nextDouble(0.95, 1.05))
        val endNote = doubleArrayOf(rng.nextDouble(-0.012, 0.012), rng.nextDouble(-0.012, 0.012))
        val sideBend = doubleArrayOf(rng.nextDouble(-0.8, 0.8), rng.nextDouble(-0.8, 0.8))
        // Slow edge-irregularity profiles per leg (centre, width, row offset):
        // 7 knots each, smoothstep-interpolated per use.
        val edgeRng = Random(seed + 70100)
        // Indexed as [leg][which], where which is 0 for centre, 1 for width and 2 for row offset,
        // matching the edgeAt calls in geometry.
        val edgeProf = Array(2) { Array(3) { DoubleArray(7) { edgeRng.nextDouble(-1.0, 1.0) } } }

        val width = StockinetteGeom.TILE_W
        val height = StockinetteGeom.TILE_H
        val out = IntArray(width * height)

        fun edgeAt(vIndex: Int, t: Double, which: Int): Double {
            // Clamping t below 1 keeps i0 ≤ 5, so i0 + 1 stays inside the 7 knots. For example t =
            // 0.5 gives f = 3.0, i0 = 3 and s = 0, returning exactly p[3].
            val f = t.coerceIn(0.0, 0.999999) * 6.0
            val i0 = f.toInt()
            val frac = f - i0
            // Smoothstep 3s² − 2s³ gives zero slope at each knot, so the profile has no kinks.
            val s = frac * frac * (3.0 - 2.0 * frac)
            val p = edgeProf[vIndex][which]
            return p[i0] * (1.0 - s) + p[i0 + 1] * s
        }

        // Returns the leg centre x in tile pixels and its half-width at normalised row t, with
        // side -1 for the left leg and +1 for the mirrored right leg. Both the leg rasteriser and
        // the fibre loop call it, so they agree on the leg's shape.
        fun geometry(t: Double, side: Int): Pair<Double, Double> {
            val vIndex = if (side < 0) 0 else 1
            // Leg outline as a quadrilateral; a scanline through it gives the
            // leg's two edges at this row.
            val yTop = 2 + endNote[vIndex] * StockinetteGeom.HEIGHT
            val wl = vShape[vIndex]
            val corners = listOf(
                1.0 to yTop,
                29.0 * wl to yTop + 23.0,
                36.0 * wl to yTop + 99.0,
                1.0 + 7.0 * wl to yTop + 76.0,
            )
            // The row-offset profile jitters the scanline by up to ±1.6 rows.
            val yc = t * StockinetteGeom.HEIGHT +
                edgeAt(vIndex, t, 2) * 1.6
            val xs = ArrayList<Double>(2)
            for (i in corners.indices) {
                val (x0, y0) = corners[i]
                val y1 = corners[(i + 1) % corners.size].second
                val x1 = corners[(i + 1) % corners.size].first
                val ylo = minOf(y0, y1)
                val yhi = maxOf(y0, y1)
                // The half-open test counts a shared vertex for only one edge and never matches a
                // horizontal edge.
                if (yc >= ylo && yc < yhi) {
                    val frac = (yc - y0) / (y1 - y0)
                    xs.add(x0 + (x1 - x0) * frac)
                }
            }
            // A row outside the outline, or a degenerate crossing, yields half-width 0. The
            // rasteriser then skips the row and a fibre stops.
            if (xs.size != 2) return 47.0 to 0.0
            val mid = (xs[0] + xs[1]) / 2.0
            // The right leg is the left outline reflected across PITCH.
            val flip = if (side < 0) mid else StockinetteGeom.PITCH - mid
            // Lean tilts the leg linearly, from −0.175·lean at t = 0 to +0.175·lean at t = 1, so
            // at most ±0.35 px. sideBend adds a constant shift of up to ±0.24 px.
            val x = StockinetteGeom.PADDING + flip +
                ((t - 0.5) * lean * 0.35 + sideBend[vIndex] * 0.3)
            var half = abs(xs[1] - xs[0]) / 2.0
            // Fade the wobble with the leg width so the narrow ends stay clean.
            val envelope =
                (half / 17.16).coerceIn(0.01, 1.0)
            val x2 = x + (sin(t * 17.0 + phase + side * 2) * 0.65 +
                sin(t * 39.0 + 2 * phase) * 0.3) * envelope
            half += (sin(t * 23.0 + phase * 1.7 + side) * 0.85 +
                sin(t * 57.0 + 2.3 * phase + side * 3) * 0.40) * envelope
            val x3 = x2 + sin(t * 17.0 + phase + side) * 0.23
            val rough = half +
                min(1.0, half / 4.0) * 0.28 * sin(31.0 * t + phase + side * 2)
            // Organic edges: the slow edge profiles, ramped in with the leg width.
            val work = min(1.0, rough / 5.0)
            val x4 = x3 + 1.5 * work * edgeAt(vIndex, t, 0)
            val half3 = rough + 1.7 * work * edgeAt(vIndex, t, 1)
            // widthStretch is applied last, after clamping to non-negative.
            return x4 to maxOf(0.0, half3 * widthStretch)
        }

        // Returns an opaque texture colour for cross-leg offset xi at row t; each leg reads from
        // its own shifted origin.
        fun sample(xi: Double, t: Double, side: Int): Int {
            val legOffX = if (side < 0) plateauLO[0] else plateauRO[0]
            val legOffY = if (side < 0) plateauLO[1] else plateauRO[1]
            // Sample along the texture's diagonals: across the leg on one axis,
            // along the leg on the other, with a slow lateral drift.
            val u = 0.65 * xi + sin(t * 12.0 + phase) * 0.35
            val w = (t - 0.5) * 40.0
            // The 0.7 weights rotate about 45°: u runs along one texture diagonal and w (−20..20
            // over the leg) along the other.
            var sx = 0.5 * texW + 0.7 * u + 0.7 * w + legOffX
            var sy = 0.5 * texH + 0.7 * u - 0.7 * w + legOffY
            // Triangle-wave reflect keeps the sample inside the texture
            // without showing a tile seam.
            fun reflect(c: Double, extent: Int): Double {
                // Folds c into [0, extent−1]. For extent 86 the period is 170, so c = −10 becomes
                // 160 and then 10, and c = 100 becomes 70.
                val period = 2.0 * (extent - 1)
                var m = c % period
                if (m < 0.0) m += period
                return if (m < period / 2.0) m else period - m
            }
            sx = reflect(sx, texW)
            sy = reflect(sy, texH)
            // Inline bilinear sample.
            val x0 = sx.toInt().coerceIn(0, texW - 1)
            val y0 = sy.toInt().coerceIn(0, texH - 1)
            // At the last column or row x1 equals x0, so the sample repeats the edge pixel.
            val x1 = minOf(x0 + 1, texW - 1)
            val y1 = minOf(y0 + 1, texH - 1)
            val fx = sx - x0
            val fy = sy - y0
            val p00 = texPx[y0 * texW + x0]
            val p10 = texPx[y0 * texW + x1]
            val p01 = texPx[y1 * texW + x0]
            val p11 = texPx[y1 * texW + x1]
            // Channels are interpolated separately. Texture alpha is never read, and the result is
            // forced opaque.
            val sr = ((((p00 shr 16) and 0xFF) * (1 - fx) +
                ((p10 shr 16) and 0xFF) * fx) * (1 - fy) +
                (((p01 shr 16) and 0xFF) * (1 - fx) +
                    ((p11 shr 16) and 0xFF) * fx) * fy).roundToInt().coerceIn(0, 255)
            val sg = ((((p00 shr 8) and 0xFF) * (1 - fx) +
                ((p10 shr 8) and 0xFF) * fx) * (1 - fy) +
                (((p01 shr 8) and 0xFF) * (1 - fx) +
                    ((p11 shr 8) and 0xFF) * fx) * fy).roundToInt().coerceIn(0, 255)
            val sb = (((p00 and 0xFF) * (1 - fx) +
                (p10 and 0xFF) * fx) * (1 - fy) +
                ((p01 and 0xFF) * (1 - fx) +
                    (p11 and 0xFF) * fx) * fy).roundToInt().coerceIn(0, 255)
            return (sr shl 16) or (0xFF shl 24) or (sg shl 8) or sb
        }

        // The left leg is drawn first, so the right leg composites over it where they overlap.
        val sides = intArrayOf(-1, 1)
        for (side in sides) {
            for (py in 0 until StockinetteGeom.HEIGHT) {
                // t is sampled at pixel centres, so it stays inside (0, 1).
                val t = (py + 0.5) / StockinetteGeom.HEIGHT
                val (x, r) = geometry(t, side)
                if (r <= 0.0) continue
                val y = StockinetteGeom.PADDING + py
                // The span reaches 3 px left and 4 px right past the radius to cover the
                // antialiased fringe, and is clipped to the tile.
                val xa = maxOf(0, (x - r - 3.0).toInt())
                val xb = minOf(width - 1, (x + r + 4.0).toInt())
                for (px in xa..xb) {
                    val d = px - x
                    val udist = d / maxOf(r, 0.1)
                    // Signed distance inside the leg edge: positive inside, with a small ripple
                    // that differs between the two halves.
                    val rippled = r - abs(d) + sin(py * 1.15 + phase + (if (d > 0.0) 2 else -2)) * 0.35
                    // Sub-pixel alpha so the contour is antialiased.
                    val fringe = sin(t * 19.0 + phase + side) * 0.6 + 3.8
                    // Rounded-tube shading: brighter at the leg centre, slightly
                    // darker across the leg and towards its inner side.
                    val centerness = sqrt(maxOf(0.0, 1 - min(1.0, abs(udist)) * min(1.0, abs(udist))))
                    // Non-zero only on the half facing the other leg. For the left leg (side -1)
                    // that is udist > 0.
                    val inside = maxOf(0.0, -side * udist)
                    var shade = (0.15 * centerness + 0.86 - 0.018 * udist -
                        0.018 * inside * inside * inside) * bright
                    // Slight dimming near the top of each leg.
                    val top = (t - 0.12) / 0.12
                    // Gaussian centred at t = 0.12, dimming at most 6.5%.
                    shade *= 1.0 - 0.065 * exp(-(top * top))
                    // Alpha is 0.5 on the edge and 1 once inside by half the fringe. With fringe
                    // 4, rippled 2 gives 1.0 and rippled −2 gives 0.
                    val alpha = ((rippled / fringe) + 0.5).coerceIn(0.0, 1.0)
                    if (alpha <= 0.0) continue
                    val color = sample(d, t, side)
                    val shaded = (0xFF shl 24) or
                        (makeSh(color, shade, 16) shl 16) or
                        (makeSh(color, shade, 8) shl 8) or
                        makeSh(color, shade, 0)
                    makeCompositePixel(width, height, out, px, y, shaded, alpha)
                }
            }
        }

        // Stray fibres: short strokes along each leg, coloured from the leg's
        // own texture and drawn only over the stitch body.
        val coreA = IntArray(width * height) { (out[it] ushr 24) and 0xFF }
        for (i in 0 until 160) {
            val side = if (rng.nextBoolean()) -1 else 1
            val startT = rng.nextDouble(0.025, 0.85)
            val startSide = rng.nextDouble(-0.9, 0.9)
            val lenNorm = rng.nextDouble(0.13, 0.38)
            val lift = rng.nextDouble(-3.5, 3.5)
            val curlPhase = rng.nextDouble(0.0, 2 * PI)
            val drift = rng.nextDouble(-6.0, 6.0)
            // Two darkening and two brightening factors, picked uniformly.
            val shade = doubleArrayOf(0.73, 0.85, 1.15, 1.27)[rng.nextInt(4)]
            var px = 0.0
            var py = 0.0
            var havePrev = false
            for (s in 0..17) {
                val frac = s / 17.0
                val t = minOf(0.985, startT + lenNorm * frac)
                val (cx, cr) = geometry(t, side)
                // A zero half-width means the leg has ended, so the stroke stops there.
                if (cr <= 0.0) break
                val x = cx + startSide * cr +
                    sin(PI * frac) * lift + drift * frac +
                    sin(PI * frac * 2.0 * 1.7 + curlPhase) * 0.85
                val y = StockinetteGeom.PADDING + StockinetteGeom.HEIGHT * t
                if (havePrev) {
                    // The colour comes from the stroke's start point, so every segment of one
                    // fibre gets the same base colour. Alpha is redrawn per segment in 45..95 out
                    // of 255.
                    val base = sample(startSide * cr, startT, side)
                    val r = makeSh2(base, shade, 16)
                    val g = makeSh2(base, shade, 8)
                    val b = makeSh2(base, shade, 0)
                    val ink = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                    val alpha = rng.nextInt(45, 96) / 255.0
                    // The step count follows the longer axis. k runs 0..steps inclusive, so
                    // neighbouring segments share their joint pixel.
                    val steps = maxOf(1, maxOf(abs(x - px), abs(y - py)).roundToInt())
                    for (k in 0..steps) {
                        val tt = k.toDouble() / steps
                        val ix = (px + (x - px) * tt).roundToInt()
                        val iy = (py + (y - py) * tt).roundToInt()
                        if (ix !in 0 until width || iy !in 0 until height) continue
                        // Only pixels with leg alpha above 20 are painted, which keeps fibres on
                        // the stitch body.
                        if (coreA[iy * width + ix] > 20) {
                            makeCompositePixel(width, height, out, ix, iy, ink, alpha)
                        }
                    }
                }
                // The first step only records a start point; drawing begins at the second step.
                px = x
                py = y
                havePrev = true
            }
        }

        // Float shadow: a soft halo of the mean colour around the stitch.
        val dilated = dilateAlpha(out, width, height, 3)
        val haloA = 0.28
        val mr = (mean shr 16) and 0xFF
        val mg = (mean shr 8) and 0xFF
        val mb = mean and 0xFF
        val composed = IntArray(width * height)
        for (i in out.indices) {
            // Scales the halo to 28% of the dilated alpha; full coverage 255 gives 71.
            val ha = (dilated[i] / 255.0 * haloA * 255.0).roundToInt().coerceIn(0, 255)
            val halo = (ha shl 24) or (mr shl 16) or (mg shl 8) or mb
            // The stitch is laid over the halo, so the halo shows only outside or under
            // translucent pixels.
            composed[i] = srcOver(out[i], halo)
        }
        // Contact shadow: a darker, wider halo beneath the whole float.
        val contact = darken(mean, 0.74)
        // Dilating the composed tile, halo included, with radius 5 makes this shadow wider than
        // the first halo.
        val under = dilateAlpha(composed, width, height, 5)
        val ground = IntArray(width * height)
        for (i in composed.indices) {
            // Peak contact alpha is 0.92 × 255 = 235.
            val ca = (under[i] / 255.0 * 0.92 * 255.0).roundToInt().coerceIn(0, 255)
            val crgb = (ca shl 24) or (contact and 0xFFFFFF)
            ground[i] = srcOver(composed[i], crgb)
        }
        return ArgbImage(width, height, ground)
    }

    // ---- internals -----------------------------------------------------------

    private fun crop(src: ArgbImage, l: Int, t: Int, r: Int, b: Int): ArgbImage {
        // Width and height are at least 1; r and b are exclusive bounds.
        val w = max(1, r - l)
        val h = max(1, b - t)
        val out = IntArray(w * h)
        for (y in 0 until h) {
            val sy = t + y
            // copyInto's end index is exclusive, so each row copies exactly w pixels.
            src.pixels.copyInto(out, y * w, sy * src.width + l, sy * src.width + l + w)
        }
        return ArgbImage(w, h, out)
    }

    private fun meanRgb(img: ArgbImage): Int {
        var r = 0L
        var g = 0L
        var b = 0L
        for (p in img.pixels) {
            r += (p shr 16) and 0xFF
            g += (p shr 8) and 0xFF
            b += p and 0xFF
        }
        // Channels are averaged with integer division over every pixel. An empty image gives
        // opaque black, because n is at least 1.
        val n = maxOf(1L, img.pixels.size.toLong())
        return (0xFF shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
    }

    private fun darken(argb: Int, factor: Double): Int {
        // Each channel is scaled and clamped, and the result is forced opaque.
        fun ch(shift: Int): Int = (((argb shr shift) and 0xFF) * factor).roundToInt().coerceIn(0, 255)
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /** Max-dilates the alpha plane by [radius], then applies a 3x3 box smooth. */
    private fun dilateAlpha(src: IntArray, w: Int, h: Int, radius: Int): IntArray {
        // Dilation takes the maximum alpha over a full square window, costing (2·radius + 1)²
        // reads per pixel.
        val buf = IntArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            var m = 0
            for (dy in -radius..radius) {
                val yy = y + dy
                if (yy !in 0 until h) continue
                for (dx in -radius..radius) {
                    val xx = x + dx
                    if (xx !in 0 until w) continue
                    m = maxOf(m, (src[yy * w + xx] ushr 24) and 0xFF)
                }
            }
            buf[y * w + x] = m
        }
        val soft = IntArray(buf.size)
        for (y in 0 until h) for (x in 0 until w) {
            var sum = 0
            var n = 0
            for (dy in -1..1) for (dx in -1..1) {
                val xx = x + dx
                val yy = y + dy
                if (xx in 0 until w && yy in 0 until h) {
                    sum += buf[yy * w + xx]
                    n++
                }
            }
            // The box smooth averages only in-bounds neighbours, so edge pixels average 4 or 6
            // values rather than 9.
            soft[y * w + x] = sum / n
        }
        return soft
    }

    /**
     * Source-over with straight, non-premultiplied alpha: src is drawn over dst, and if either is
     * fully transparent the other is returned unchanged.
     */
    private fun srcOver(src: Int, dst: Int): Int {
        val sa = ((src ushr 24) and 0xFF) / 255.0
        val da = ((dst ushr 24) and 0xFF) / 255.0
        if (sa <= 0.0) return dst
        if (da <= 0.0) return src
        // For example sa = 0.5 and da = 0.5 give outA = 0.75.
        val outA = sa + (1.0 - sa) * da
        fun ch(p: Int, s: Int): Int = (p shr s) and 0xFF
        fun blend(sc: Int, dc: Int): Int =
            ((sc * sa + dc * da * (1.0 - sa)) / max(outA, 1e-6)).roundToInt().coerceIn(0, 255)
        return ((255.0 * outA).roundToInt().coerceIn(0, 255) shl 24) or
            (blend(ch(src, 16), ch(dst, 16)) shl 16) or
            (blend(ch(src, 8), ch(dst, 8)) shl 8) or
            blend(ch(src, 0), ch(dst, 0))
    }
}

// ---- pixel helpers ---------------------------------------------------------------

private fun makeCompositePixel(
    tileW: Int, tileH: Int, out: IntArray, x: Int, y: Int, color: Int, alphaF: Double,
) {
    // Writes source-over into the array in place, ignoring off-tile pixels and zero alpha.
    if (x !in 0 until tileW || y !in 0 until tileH || alphaF <= 0.0) return
    val a = (alphaF * 255).roundToInt().coerceIn(0, 255)
    if (a <= 0) return
    val idx = y * tileW + x
    val dst = out[idx]
    val da = (dst ushr 24) and 0xFF
    // An empty destination takes the colour directly with the new alpha, skipping the blend.
    if (da == 0) {
        out[idx] = (a shl 24) or (color and 0xFFFFFF)
        return
    }
    val sa = a / 255.0
    val dAf = da / 255.0
    val outA = sa + dAf * (1.0 - sa)
    fun ch(shift: Int): Int {
        val sc = (color shr shift) and 0xFF
        val dc = (dst shr shift) and 0xFF
        val v = (sc * sa + dc * dAf * (1.0 - sa)) / max(outA, 1e-6)
        return v.roundToInt().coerceIn(0, 255)
    }
    out[idx] = ((outA * 255).roundToInt().coerceIn(0, 255) shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}

/**
 * Scales one channel by light and clamps it to 0..255.
 */
private fun makeSh(color: Int, light: Double, shift: Int): Int {
    val c = (color shr shift) and 0xFF
    return (c * light).roundToInt().coerceIn(0, 255)
}

private fun makeSh2(color: Int, factor: Double, shift: Int): Int {
    var c = (((color shr shift) and 0xFF) * factor).roundToInt()
    // Brightening factors add 12 after scaling, so a channel of 100 at 1.15 becomes 127, which
    // helps light fibres stand out.
    if (factor > 1.0) c += 12
    return c.coerceIn(0, 255)
}
