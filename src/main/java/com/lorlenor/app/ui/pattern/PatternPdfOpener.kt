/*
 * Opens the pattern's PDF file through the model's pdfEngine and returns the resulting PdfSession.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.platform.PdfSession

internal class PatternPdfOpener(
    private val model: PatternReaderViewModel,
    private val pattern: Pattern
) {
    fun open(): PdfSession = model.pdfEngine.open(pattern.pdfPath)
}
