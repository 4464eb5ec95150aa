package com.lorlenor.app.ui.pattern

/**
 * 批注拖拽中尚未提交的位置（归一化坐标）。
 */
internal data class PendingAnnotationMove(
    val id: String,
    val xNorm: Float,
    val yNorm: Float,
)
