/*
 * Holds one immutable snapshot of the colorwork editor: grid-size text inputs next to numeric
 * sizes that start at zero, paint slots with an active index, a slot index per cell, view mode,
 * yarn picker, image crop, motif dialog and status fields.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.ImageCropInsets
import com.lorlenor.shared.domain.model.YarnLibProduct

/**
 * The generated equals compares cellSlots by array reference, so two states with equal cell
 * contents in separate arrays count as different, and changing one shared array in place goes
 * undetected.
 */
data class ColorworkEditorUiState(
    val columnsText: String = "40",
    val rowsText: String = "40",
    val colorsText: String = "6",
    val columns: Int = 0,
    val rowCount: Int = 0,
    val slots: List<ColorworkPaintSlot> = emptyList(),
    val activeSlotIndex: Int = 0,
    val cellSlots: IntArray = IntArray(0),
    val viewMode: ColorworkEditorViewMode = ColorworkEditorViewMode.Chart,
    val yarnPickerOpen: Boolean = false,
    val editingSlotIndex: Int? = null,
    val pickerLocalTab: Boolean = true,
    val pickerQuery: String = "",
    val pickerHits: List<YarnLibProduct> = emptyList(),
    val expandedProductKey: String? = null,
    val imageUri: String? = null,
    val crop: ImageCropInsets = ImageCropInsets(),
    val cropping: Boolean = false,
    val motifDialogOpen: Boolean = false,
    val motifTitleDraft: String = "",
    val busy: Boolean = false,
    val statusMessage: String? = null,
    val hasCanvas: Boolean = false,
)
