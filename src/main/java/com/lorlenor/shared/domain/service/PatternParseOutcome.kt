/*
 * Pairs a parse result with its source and an optional note.
 */
package com.lorlenor.shared.domain.service

data class PatternParseOutcome(
    val result: PatternParseResult,
    val source: PatternParseSource,
    val note: String? = null,
)
