/*
 * Loads size-highlight debug data for a single page by delegating to the model's
 * sizeHighlightService. It passes the model's patternId together with the page, context and
 * per-page token map captured at construction.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.service.OcrToken
import com.lorlenor.shared.domain.service.SizeHighlightContext
import com.lorlenor.shared.domain.service.SizeHighlightPageDebug

internal class SizeHighlightPageDebugLoader(
    private val model: PatternReaderViewModel,
    private val page: Int,
    private val ctx: SizeHighlightContext,
    private val tokensByPage: Map<Int, List<OcrToken>>
) {
    /**
     * patternId is read from the model on each call, while page, ctx and tokensByPage stay fixed
     * for this loader.
     */
    suspend fun load(): SizeHighlightPageDebug {
        return model.sizeHighlightService.debugForPage(
            model.patternId,
            page,
            ctx,
            tokensByPage
        )
    }
}
