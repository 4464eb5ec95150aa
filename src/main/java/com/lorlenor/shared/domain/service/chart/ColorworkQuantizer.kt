/*
 * Turns an image into a colorwork knitting grid: build clamps the grid size and color count,
 * averages the opaque pixels under each cell into an RGB sample, then clusters the samples with
 * k-means seeded by brightness. The centroids are rounded to 0..255 and passed through
 * compactPalette, which drops unused colors and merges near-duplicates. The resulting per-cell
 * palette indices, packed ARGB colors and a size label become the ColorworkChart. All working
 * state is local to one build call.
 */
package com.lorlenor.shared.domain.service.chart

import com.lorlenor.shared.domain.model.ArgbImage
import com.lorlenor.shared.domain.model.ColorworkChart
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Colorwork（多色满铺）网格构建：把一张图片按 针×行 网格化、k-均值量化到 N 个颜色。
 *
 * 注意：这只是按格取平均色的网格化——透视、阴影、皱褶、纹理不会自动校正。
 */
object ColorworkQuantizer {

    fun build(image: ArgbImage, columns: Int, rows: Int, colorCount: Int, title: String = ""): ColorworkChart {
        // Out-of-range inputs are clamped rather than rejected, so columns=500 with colorCount=1
        // gives 200 columns and 2 colors.
        val w = columns.coerceIn(4, 200)
        val h = rows.coerceIn(4, 200)
        val k = colorCount.coerceIn(2, 16)

        // 1) 每个网格格子取平均 RGB（RGB float）
        val cells = FloatArray(w * h * 3)
        for (cy in 0 until h) {
            for (cx in 0 until w) {
                val avg = averageCell(image, cx, cy, w, h)
                // Cells are stored row-major with three floats each, so cell (2,1) on a 10-wide
                // grid starts at (1*10+2)*3 = 36.
                val idx = (cy * w + cx) * 3
                cells[idx] = avg[0]; cells[idx + 1] = avg[1]; cells[idx + 2] = avg[2]
            }
        }

        // 2) k-均值聚类
        val (palette, labels) = kMeans(cells, w * h, k)
        // Packs each kept color as fully opaque ARGB, with red in bits 16..23, green in 8..15 and
        // blue in 0..7.
        val paletteArgb = palette.map { c ->
            (0xFF shl 24) or (c[0].coerceIn(0, 255) shl 16) or (c[1].coerceIn(0, 255) shl 8) or c[2].coerceIn(0, 255)
        }

        return ColorworkChart(
            title,
            w,
            h,
            paletteArgb,
            labels,
            "${w}针 × ${h}行 · ${paletteArgb.size}色",
        )
    }

    // MARK: - 平均格子颜色（忽略透明像素）

    private fun averageCell(image: ArgbImage, cellX: Int, cellY: Int, columns: Int, rows: Int): FloatArray {
        // Cell bounds are proportional integer slices, so a 100-pixel-wide image split into 30
        // columns gives cell 0 x 0..3 and cell 1 x 3..6.
        val x0 = (image.width * cellX) / columns
        val x1 = min(image.width, (image.width * (cellX + 1)) / columns)
        val y0 = (image.height * cellY) / rows
        val y1 = min(image.height, (image.height * (cellY + 1)) / rows)
        var r = 0.0; var g = 0.0; var b = 0.0; var n = 0
        // When the image is smaller than the grid, a slice can be empty (x1 == x0), so maxOf
        // forces at least one row and column of sampling.
        for (y in y0 until maxOf(y0 + 1, y1)) {
            for (x in x0 until maxOf(x0 + 1, x1)) {
                val p = image.pixels[y * image.width + x]
                val a = (p ushr 24) and 0xFF
                // Pixels with alpha below 16 are left out of both the sums and the count n.
                if (a < 16) continue
                r += (p shr 16) and 0xFF
                g += (p shr 8) and 0xFF
                b += p and 0xFF
                n++
            }
        }
        if (n == 0) return floatArrayOf(255f, 255f, 255f) // 全透明 → 当作白底
        return floatArrayOf((r / n).toFloat(), (g / n).toFloat(), (b / n).toFloat())
    }

    // MARK: - k-均值（RGB 欧氏距离 + 亮度分位初始化）

    private fun kMeans(samples: FloatArray, count: Int, k: Int, maxIter: Int = 14): Pair<List<IntArray>, IntArray> {
        // 初始化：按亮度排序，k 等分取 centroid
        val order = (0 until count).sortedBy { i ->
            0.299f * samples[i * 3] + 0.587f * samples[i * 3 + 1] + 0.114f * samples[i * 3 + 2]
        }
        // Seeds are spread evenly through the brightness order, so with 100 cells and k=5 they
        // come from sorted positions 0, 24, 49, 74 and 99.
        val centroids = Array(k) { ci ->
            val idx = order[((count - 1) * ci) / max(1, k - 1)]
            floatArrayOf(samples[idx * 3], samples[idx * 3 + 1], samples[idx * 3 + 2])
        }
        val labels = IntArray(count)
        val sums = Array(k) { DoubleArray(3) }
        val counts = IntArray(k)

        // Each pass assigns every cell to its nearest centroid, with ties going to the lower
        // index, then moves each centroid to the mean of its members.
        for (iter in 0 until maxIter) {
            counts.fill(0)
            sums.forEach { it.fill(0.0) }
            var changed = false

            for (i in 0 until count) {
                val r = samples[i * 3]; val g = samples[i * 3 + 1]; val b = samples[i * 3 + 2]
                var best = 0; var bestD = Double.MAX_VALUE
                for (c in 0 until k) {
                    val d = dist2(r, g, b, centroids[c][0], centroids[c][1], centroids[c][2])
                    if (d < bestD) { bestD = d; best = c }
                }
                if (labels[i] != best) { labels[i] = best; changed = true }
                sums[best][0] += r; sums[best][1] += g; sums[best][2] += b
                counts[best]++
            }

            for (c in 0 until k) {
                // A centroid with no members keeps its previous position instead of dividing by
                // zero.
                if (counts[c] == 0) continue
                centroids[c][0] = (sums[c][0] / counts[c]).toFloat()
                centroids[c][1] = (sums[c][1] / counts[c]).toFloat()
                centroids[c][2] = (sums[c][2] / counts[c]).toFloat()
            }
        }

        val palette = centroids.map { c ->
            intArrayOf(c[0].toInt().coerceIn(0, 255), c[1].toInt().coerceIn(0, 255), c[2].toInt().coerceIn(0, 255))
        }
        return compactPalette(palette, labels)
    }

    /** 去掉没用到的颜色、合并几乎相同的颜色（RGB 曼哈顿距离 ≤ 12）。 */
    private fun compactPalette(palette: List<IntArray>, labels: IntArray): Pair<List<IntArray>, IntArray> {
        // Marks the palette entries that at least one cell uses; unused entries get no slot in
        // kept.
        val used = BooleanArray(palette.size).also { arr -> labels.forEach { arr[it] = true } }
        val kept = ArrayList<IntArray>()
        val remap = IntArray(palette.size) { -1 }
        fun near(a: IntArray, b: IntArray): Boolean =
            abs(a[0] - b[0]) + abs(a[1] - b[1]) + abs(a[2] - b[2]) <= 12
        for (i in palette.indices) {
            if (!used[i]) continue
            val c = palette[i]
            // Merging is greedy in palette order, so (100,100,100) joins an earlier kept
            // (105,104,103) because 5+4+3 = 12.
            val existing = kept.indexOfFirst { near(it, c) }
            if (existing >= 0) remap[i] = existing
            else { remap[i] = kept.size; kept.add(c) }
        }
        if (kept.isEmpty()) { kept.add(intArrayOf(255, 255, 255)); labels.fill(0); return Pair(kept, labels) }
        // Rewrites every label through remap, so labels index into kept; coerceAtLeast turns any
        // -1 into 0.
        return Pair(kept, IntArray(labels.size) { remap[labels[it]].coerceAtLeast(0) })
    }

    /**
     * Squared distance is enough here because the nearest centroid is the same with or without the
     * square root.
     */
    private fun dist2(r1: Float, g1: Float, b1: Float, r2: Float, g2: Float, b2: Float): Double {
        val dr = (r1 - r2).toDouble(); val dg = (g1 - g2).toDouble(); val db = (b1 - b2).toDouble()
        return dr * dr + dg * dg + db * db
    }
}
