/*
 * Returns OCR tokens grouped by page index for a PDF, using the model's ensureTokensLoaded with
 * the model's patternId.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.service.OcrToken

internal class TokensByPageLoader(
    private val model: PatternReaderViewModel,
    private val pdfPath: String
) {
    suspend fun load(): Map<Int, List<OcrToken>> {
        return model.ensureTokensLoaded(model.patternId, pdfPath)
    }
}
