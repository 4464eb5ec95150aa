package com.lorlenor.app.ui.tools.stockinette

import androidx.compose.ui.graphics.ImageBitmap

/** Decoded variants for one slot (parallel lists, index-matched). */
data class SlotStitchAtlas(
    val slotId: String,
    val meanArgb: Int,
    val variants: List<ImageBitmap>,
    val shadows: List<ImageBitmap>,
)
