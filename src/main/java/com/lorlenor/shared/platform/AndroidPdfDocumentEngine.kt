package com.lorlenor.shared.platform

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

class AndroidPdfDocumentEngine : PdfDocumentEngine {
    override fun open(absolutePath: String): PdfSession? {
        val file = File(absolutePath)
        // A missing or empty file returns null before any descriptor is opened.
        if (!file.exists() || file.length() == 0L) return null
        // Open or parse failures also become null.
        return runCatching {
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(pfd)
            AndroidPdfSession(pfd = pfd, renderer = renderer)
        }.getOrNull()
    }
}
