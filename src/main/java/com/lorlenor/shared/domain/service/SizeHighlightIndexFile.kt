/*
 * Serializable record of highlight hits stored for one pattern and size label.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

@Serializable
data class SizeHighlightIndexFile(
    val version: Int = 1,
    val patternId: String = "",
    val sizeLabel: String = "",
    val source: String = SizeHighlightSource.Local.name,
    val hits: List<SizeHighlightHit> = emptyList(),
) {
    /**
     * valueOf is case-sensitive, and any unmatched name yields Local rather than an exception.
     */
    fun sourceEnum(): SizeHighlightSource =
        runCatching { SizeHighlightSource.valueOf(source) }.getOrDefault(SizeHighlightSource.Local)
}
