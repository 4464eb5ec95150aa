package com.lorlenor.app.ui.pattern

// Matches stored file names that are just a UUID, which are not meaningful to show to the user.
private val UuidPdfName = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.pdf$")

internal fun sanitizePdfDisplayName(displayName: String?, pdfPath: String): String {
    val preferred = displayName?.trim().orEmpty()
    // Also rejects any name of 20 or more hex digits and dashes before .pdf.
    if (preferred.isNotBlank() && !UuidPdfName.matches(preferred) && !Regex("^[0-9a-fA-F-]{20,}\\.pdf$").matches(preferred)) {
        return preferred
    }
    val fromPath = pdfPath.substringAfterLast('/').substringAfterLast('\\')
    if (fromPath.isNotBlank() && !UuidPdfName.matches(fromPath) && !Regex("^[0-9a-fA-F-]{20,}\\.pdf$").matches(fromPath)) {
        return fromPath
    }
    // A hex-like display name that is not a strict UUID still wins over the default.
    return preferred.takeUnless { UuidPdfName.matches(it) }?.takeIf { it.isNotBlank() } ?: "图解.pdf"
}
