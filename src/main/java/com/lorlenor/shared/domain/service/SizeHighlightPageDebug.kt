/*
 * Bundles one page's hits with their located rectangles and source.
 */
package com.lorlenor.shared.domain.service

data class SizeHighlightPageDebug(
    val source: SizeHighlightSource,
    val pageHits: List<SizeHighlightHit>,
    val locatedRects: List<SizeHighlightRect>,
)
