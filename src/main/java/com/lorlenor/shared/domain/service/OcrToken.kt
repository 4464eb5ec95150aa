/*
 * Holds one OCR text fragment with its bounding box edges.
 */
package com.lorlenor.shared.domain.service

data class OcrToken(
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
