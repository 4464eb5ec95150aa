/*
 * Adds or selects a palette slot for a yarn-library shade, then calls closeYarnPicker; the key
 * joins vendor, product and shade code, so one shade always yields the same key.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.YarnLibColor
import com.lorlenor.shared.domain.model.YarnLibProduct

internal suspend fun ColorworkEditorViewModel.addYarnLibColorSlot(
    color: YarnLibColor,
    product: YarnLibProduct,
    productName: String,
    subtitle: String,
    titleLine: String,
) {
    // A parsable shade hex is preferred over sampling the shade's card image.
    val preferredArgb = hexToArgbOrNull(color.hex) ?: sampleArgbFromColorCard(color.imagePath)
    addOrSelectSlot(
        slotKey = "lib:${product.vendorId}/${product.id}/${color.code}",
        label = "$productName · $titleLine",
        subtitle = subtitle,
        titleLine = titleLine,
        preferredArgb = preferredArgb,
        paintSource = ColorworkPaintSource.YarnLib,
        vendorId = product.vendorId,
        productId = product.id,
        shadeCode = color.code,
        cardPath = color.imagePath,
    )
    closeYarnPicker()
}
