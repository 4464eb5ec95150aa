/*
 * Holds a knitting shaping rule, a stitch change repeated every few rows, and renders it as
 * compact or readable text.
 */
package com.lorlenor.app.ui.tools

data class KnitIncDecRule(
    val everyRows: Int,
    val stitchDelta: Int,
    val times: Int,
) {
    val stitchCount: Int
        get() = kotlin.math.abs(stitchDelta)

    /**
     * A zero stitchDelta is not an increase, so it prints as a decrease.
     */
    val isIncrease: Boolean
        get() = stitchDelta > 0

    /**
     * Example: everyRows 6, stitchDelta -2, times 5 gives "6-2-5".
     */
    fun formatCompact(): String = "${everyRows}${if (isIncrease) "+" else "-"}${stitchCount}-${times}"

    fun formatReadable(): String =
        "每 $everyRows 行${if (isIncrease) "加" else "减"}${stitchCount}针，共 $times 次"
}
