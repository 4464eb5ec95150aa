package com.lorlenor.shared.domain.model

/**
 * 图纸中的尺寸条目（如 S/M/L）。
 */
data class PatternSizeEntry(
    val label: String,
    val value: String,
    val measure: String = "",
)
