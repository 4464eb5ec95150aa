package com.lorlenor.shared.platform

/** 平台 PDF 打开与逐页位图渲染 */
interface PdfDocumentEngine {
    /**
     * Null means the file could not be opened; callers close the session.
     */
    fun open(absolutePath: String): PdfSession?

    /**
     * Writes the page region given in 0..1 page coordinates (corners in either order) as a PNG at
     * outPath; false when the file, the page or the region can't be had.
     */
    fun cropPageToPng(pdfPath: String, pageIndex: Int, left: Float, top: Float, right: Float, bottom: Float, outPath: String): Boolean
}
