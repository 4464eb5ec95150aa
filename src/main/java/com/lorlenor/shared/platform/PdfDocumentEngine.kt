package com.lorlenor.shared.platform

/** 平台 PDF 打开与逐页位图渲染 */
interface PdfDocumentEngine {
    /**
     * Null means the file could not be opened; callers close the session.
     */
    fun open(absolutePath: String): PdfSession?
}
