/*
 * An open PDF that renders pages by index until closed.
 */
package com.lorlenor.shared.platform

interface PdfSession {
    val pageCount: Int

    fun renderPage(pageIndex: Int, targetWidthPx: Int): PdfPageImage?

    fun close()
}
