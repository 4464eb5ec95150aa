/*
 * Enumerates three parse sources: DeepSeek, Heuristic, and DeepSeekFallback.
 */
package com.lorlenor.shared.domain.service

enum class PatternParseSource {
    DeepSeek,
    Heuristic,
    DeepSeekFallback,
}
