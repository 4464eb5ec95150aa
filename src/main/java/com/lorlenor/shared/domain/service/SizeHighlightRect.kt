/*
 * Four edge coordinates paired with the text they enclose.
 */
package com.lorlenor.shared.domain.service

data class SizeHighlightRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val text: String,
)
