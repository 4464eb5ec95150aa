/*
 * Pairs the saved PNG's app-storage path with whether its gallery copy succeeded.
 */
package com.lorlenor.app.platform

data class ChartExportResult(val appFilePath: String, val savedToGallery: Boolean)
