/*
 * Holds the fixed set of selectable needle sizes, ordered from 8 mm down to 1 mm, each with its
 * display label. labelOf looks a size up in that list.
 */
package com.lorlenor.shared.domain.model

/**
 * 可选的针尺寸全集 —— 毫米及对应号码。
 */
object NeedleOptions {
    val ALL: List<NeedleOption> = listOf(
        NeedleOption(8.0, "8mm"),
        NeedleOption(7.5, "7.5mm"), NeedleOption(7.0, "7mm"), NeedleOption(6.5, "6.5mm"),
        NeedleOption(6.0, "6mm"), NeedleOption(5.5, "5.5mm"), NeedleOption(5.0, "6号 ≈ 5mm"),
        NeedleOption(4.75, "7号 ≈ 4.75mm"), NeedleOption(4.5, "8号 ≈ 4.5mm"), NeedleOption(4.0, "9号 ≈ 4mm"),
        NeedleOption(3.5, "10号 ≈ 3.5mm"), NeedleOption(3.25, "10号 ≈ 3.25mm"), NeedleOption(3.0, "11号 ≈ 3mm"),
        NeedleOption(2.75, "11号 ≈ 2.75mm"), NeedleOption(2.5, "12号 ≈ 2.5mm"), NeedleOption(2.25, "13号 ≈ 2.25mm"),
        NeedleOption(2.0, "14号 ≈ 2mm"), NeedleOption(1.75, "15号 ≈ 1.75mm"), NeedleOption(1.5, "16号 ≈ 1.5mm"),
        NeedleOption(1.25, "17号 ≈ 1.25mm"), NeedleOption(1.0, "18号 ≈ 1mm"),
    )

    /**
     * Matches by exact Double equality; a size not in ALL, such as 4.2, gets the fallback label
     * "4.2mm".
     */
    fun labelOf(mm: Double): String = ALL.firstOrNull { it.mm == mm }?.label ?: "${mm}mm"
}
