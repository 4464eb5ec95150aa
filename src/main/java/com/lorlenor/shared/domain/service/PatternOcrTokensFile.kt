package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

/** Serialized OCR tokens of a pattern, grouped by page. */
@Serializable
data class PatternOcrTokensFile(
    val version: Int = 1,
    val patternId: String = "",
    val pageCount: Int = 0,
    val pages: List<PatternOcrPageTokens> = emptyList(),
)
