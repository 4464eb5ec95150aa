/*
 * Immutable per-edge crop insets, where the defaults give an uncropped image.
 */
package com.lorlenor.shared.domain.model

/**
 * 裁剪边距；各边均近似为 0 时视为整张图片。
 */
data class ImageCropInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
) {
    /**
     * Negative edges also count as full, since each edge is only bounded from above.
     */
    val isFullImage: Boolean
        get() = left <= 0.001f && top <= 0.001f && right <= 0.001f && bottom <= 0.001f
}
