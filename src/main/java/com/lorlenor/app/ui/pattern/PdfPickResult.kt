package com.lorlenor.app.ui.pattern

/**
 * PDF 选择结果。
 */
internal data class PdfPickResult(
    val id: String,
    val path: String,
    val title: String,
    val displayName: String,
)
