/*
 * Adds or selects a colorwork palette slot for a local yarn, keyed by the yarn id, then calls
 * closeYarnPicker.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.domain.model.Yarn

internal suspend fun ColorworkEditorViewModel.addLocalYarnColorSlot(
    yarn: Yarn,
    cardPath: String,
    name: String,
    subtitle: String,
    titleLine: String,
) {
    // The yarn's own hex color is preferred, and the card image is sampled only when that hex is
    // missing or cannot be parsed.
    val preferredArgb = hexToArgbOrNull(yarn.colorHex) ?: sampleArgbFromColorCard(cardPath)
    addOrSelectSlot(
        slotKey = "local:${yarn.id}",
        label = listOf(name, yarn.colorName).filter { it.isNotBlank() }.joinToString(" · "),
        subtitle = subtitle.ifBlank { "本地毛线" },
        titleLine = titleLine,
        preferredArgb = preferredArgb,
        paintSource = ColorworkPaintSource.LocalYarn,
        yarnId = yarn.id,
        cardPath = cardPath,
    )
    closeYarnPicker()
}
