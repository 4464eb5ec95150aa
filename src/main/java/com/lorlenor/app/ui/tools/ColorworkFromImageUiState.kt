/*
 * Immutable screen state for charting an image: source, crop, grid and colour counts kept as raw
 * text input, the resulting chart, and progress.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.ColorworkChart
import com.lorlenor.shared.domain.model.ImageCropInsets

data class ColorworkFromImageUiState(
    val imageUri: String? = null,
    val crop: ImageCropInsets = ImageCropInsets(),
    val editingCrop: Boolean = false,
    val columnsText: String = "40",
    val rowsText: String = "40",
    val colorsText: String = "6",
    val chart: ColorworkChart? = null,
    val selectedPaletteIndex: Int? = null,
    val busy: Boolean = false,
    val info: String? = null,
)
