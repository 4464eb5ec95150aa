/*
 * Holds a row-major pixel array with its dimensions and crops it by fractional insets into a new
 * image.
 */
package com.lorlenor.shared.domain.model

data class ArgbImage(
    val width: Int,
    val height: Int,
    val pixels: IntArray,
) {
    init {
        require(width > 0 && height > 0)
        require(pixels.size == width * height)
    }

    fun cropByInsets(left: Float, top: Float, right: Float, bottom: Float): ArgbImage {
        // Each inset is a fraction of that side, capped at 0.9.
        val clampedLeft = left.coerceIn(0f, 0.9f)
        val clampedTop = top.coerceIn(0f, 0.9f)
        val clampedRight = right.coerceIn(0f, 0.9f)
        val clampedBottom = bottom.coerceIn(0f, 0.9f)

        val x0 = (width * clampedLeft).toInt().coerceIn(0, width - 1)
        val y0 = (height * clampedTop).toInt().coerceIn(0, height - 1)
        // The lower bound x0 + 1 keeps at least one column: width 10, left 0.5, right 0.6 gives x0
        // 5 and raw x1 4, which is raised to 6.
        val x1 = (width * (1f - clampedRight)).toInt().coerceIn(x0 + 1, width)
        val y1 = (height * (1f - clampedBottom)).toInt().coerceIn(y0 + 1, height)

        val cropWidth = x1 - x0
        val cropHeight = y1 - y0
        val cropped = IntArray(cropWidth * cropHeight)
        var write = 0
        for (y in 0 until cropHeight) {
            // Each output row copies one slice of the source row.
            val srcStart = (y0 + y) * width + x0
            val srcEnd = srcStart + cropWidth
            pixels.copyInto(cropped, write, srcStart, srcEnd)
            write += cropWidth
        }
        return ArgbImage(width = cropWidth, height = cropHeight, pixels = cropped)
    }
}
