/*
 * Exports a rectangle of the reader's current PDF page to a PNG file at outPath. The page index
 * and rotation come from the model when export runs, so the crop follows whatever page is shown
 * then.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.app.platform.PdfPageRegionExporter

internal class CropAsPatternImageExporter(
    private val pdfPath: String,
    private val model: PatternReaderViewModel,
    private val left: Float,
    private val top: Float,
    private val right: Float,
    private val bottom: Float,
    private val outPath: String
) {
    /**
     * Returns exportCroppedPng's Boolean result unchanged, so callers see whatever it reports.
     */
    suspend fun export(): Boolean {
        // A fixed value passed as the final argument to exportCroppedPng.
        val resolution = 2000
        return PdfPageRegionExporter.exportCroppedPng(
            pdfPath,
            model._pageIndex.value,
            left,
            top,
            right,
            bottom,
            model._pageRotation.value,
            outPath,
            resolution
        )
    }
}
