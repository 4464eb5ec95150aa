/*
 * Renders the model's current page from an open PdfSession into a PdfPageImage at a fixed target
 * width.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.platform.PdfPageImage
import com.lorlenor.shared.platform.PdfSession

internal class PageImageRenderer(
    private val session: PdfSession,
    private val model: PatternReaderViewModel
) {
    fun render(): PdfPageImage {
        // The page index is read at call time, so each render uses the model's current page.
        val targetWidth = 1080
        return session.renderPage(model._pageIndex.value, targetWidth)
    }
}
