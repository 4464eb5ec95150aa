/*
 * Serializable ruler line whose position is a normalized fraction, defaulting to the centre.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

/** 阅读模式尺子线；orientation 为 "H" 时为水平线，否则为竖直线。 */
@Serializable
data class ReaderRuler(
    val id: String,
    val orientation: String,
    val positionNorm: Float = 0.5f,
    val pinned: Boolean = false,
) {
    /**
     * Only "H" or "h" is horizontal; every other value is vertical.
     */
    val isHorizontal: Boolean get() = orientation.equals("H", ignoreCase = true)
    val isVertical: Boolean get() = !isHorizontal
}
