/*
 * Converts OCR tokens to and from a kotlinx.serialization form that stores the token text and the
 * four box edges under the short keys l, t, r and b.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

@Serializable
data class PatternOcrTokenDto(
    val text: String,
    val l: Float,
    val t: Float,
    val r: Float,
    val b: Float,
) {
    fun toOcrToken(): OcrToken =
        OcrToken(text = text, left = l, top = t, right = r, bottom = b)

    companion object {
        // Copies the token's text and edges field for field, the reverse of toOcrToken.
        fun from(token: OcrToken): PatternOcrTokenDto =
            PatternOcrTokenDto(
                text = token.text,
                l = token.left,
                t = token.top,
                r = token.right,
                b = token.bottom,
            )
    }
}
