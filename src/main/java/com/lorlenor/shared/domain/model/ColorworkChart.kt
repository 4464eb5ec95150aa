/*
 * Stores a colorwork grid as a flat row-major array of palette indices, with rows counted from the
 * top of the finished piece and sizes checked on construction. Removing a palette color returns a
 * new chart whose cells and palette are remapped.
 */
package com.lorlenor.shared.domain.model

/**
 * 提花/色彩的颜色网格。
 *
 * [indices] 为 行优先(行=成品第几行从上到下, 列=第几针) 的色板下标。
 */
data class ColorworkChart(
    val title: String = "",
    val columns: Int,
    val rowCount: Int,
    val palette: List<Int>,   // ARGB 整型颜色
    val indices: IntArray,    // size = columns*rowCount
    val notes: String = "",
) {
    init {
        require(columns > 0 && rowCount > 0) { "columns/rowCount must be > 0" }
        require(palette.isNotEmpty()) { "palette empty" }
        require(indices.size == columns * rowCount) { "indices size ${indices.size} != ${columns * rowCount}" }
    }

    /** rowFromTop：0=成品第一行(织片顶端)。 */
    fun indexAt(col: Int, rowFromTop: Int): Int = indices[rowFromTop * columns + col]

    /**
     * A stored index outside the palette is clamped to the nearest end instead of throwing.
     */
    fun colorAt(col: Int, rowFromTop: Int): Int = palette[indexAt(col, rowFromTop).coerceIn(0, palette.lastIndex)]

    /** 编织行号：最后一行起算 = 1。 */
    fun knittingRowLabel(rowFromTop: Int): String = (rowCount - rowFromTop).toString()

    /**
     * 删除一个配色：该色的格子改用色彩距离最近的保留色替换，其余保留色下标前移。
     * 色板至少需有 2 色才能删除。
     */
    fun withoutPaletteColor(removeIndex: Int): ColorworkChart {
        require(palette.size > 1) { "need at least 2 colors to remove one" }
        val rm = removeIndex.coerceIn(0, palette.lastIndex)
        val remaining = palette.indices.filter { it != rm }
        // 被删色 -> 保留色里颜色最接近的那个（旧下标）
        val nearest = IntArray(palette.size)
        for (i in palette.indices) {
            // Only the removed slot is redirected, to the remaining color with the smallest
            // squared RGB distance; every other slot maps to itself.
            nearest[i] = if (i == rm) remaining.minBy { dist2(palette[i], palette[it]) } else i
        }
        // 保留色映射到紧凑新下标
        val compactMap = IntArray(palette.size) { -1 }
        val newPalette = ArrayList<Int>(remaining.size)
        for (old in remaining) {
            compactMap[old] = newPalette.size
            newPalette.add(palette[old])
        }
        val newIndices = IntArray(indices.size) { p ->
            val raw = indices[p].coerceIn(0, palette.lastIndex)
            val mapped = nearest[raw]
            // Example: palette [A, B, C], removing 1 with C closest to B: old index 1 goes to 2
            // via nearest, then compactMap gives 1; old 2 also gives 1, and 0 stays 0.
            compactMap[mapped]
        }
        return copy(
            palette = newPalette,
            indices = newIndices,
            notes = "${columns}针 × ${rowCount}行 · ${newPalette.size}色",
        )
    }

    /**
     * Alpha is ignored; only the red, green and blue channels count.
     */
    private fun dist2(a: Int, b: Int): Long {
        val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
        val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
        val db = (a and 0xFF) - (b and 0xFF)
        return dr.toLong() * dr + dg.toLong() * dg + db.toLong() * db
    }
}
