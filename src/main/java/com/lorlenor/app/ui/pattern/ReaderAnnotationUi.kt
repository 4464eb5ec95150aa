/*
 * Display state for one reader annotation, with optional normalized position.
 */
package com.lorlenor.app.ui.pattern

data class ReaderAnnotationUi(
    val id: String,
    val xNorm: Float?,
    val yNorm: Float?,
    val note: String,
    val fontSize: Float,
    val colorArgb: Int,
)
