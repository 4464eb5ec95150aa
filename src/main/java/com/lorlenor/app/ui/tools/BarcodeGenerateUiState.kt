/*
 * Immutable state for a barcode-generation screen, defaulting to ten codes starting at one, with
 * nothing generated yet.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.app.platform.BarcodeExportItem

data class BarcodeGenerateUiState(
    val quantityText: String = "10",
    val startFromText: String = "1",
    val lastSequence: Int = 0,
    val nextPreview: List<String> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
    val lastResults: List<BarcodeExportItem> = emptyList(),
)
