/*
 * Holds one page's OCR tokens in serializable form; toOcrTokens converts them back to OcrToken
 * values.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

@Serializable
data class PatternOcrPageTokens(
    val pageIndex: Int,
    val tokens: List<PatternOcrTokenDto> = emptyList(),
) {
    fun toOcrTokens(): List<OcrToken> = tokens.map { it.toOcrToken() }
}
