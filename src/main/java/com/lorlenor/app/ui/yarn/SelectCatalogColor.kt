package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.YarnLibColor
import kotlinx.coroutines.flow.update

/**
 * Pick a catalog dyed colour -> copy its image into the app's file store, prefill colour
 * name + hex, prepend to imagePaths.
 */
internal fun YarnEditViewModel.selectCatalogColor(imagePath: String?, color: YarnLibColor, label: String, hex: String) {
    // A blank path or failed import gives null and leaves image fields unchanged; a blank colour
    // code names the file yarn_<id>_c.jpg.
    val local = runCatching {
        if (imagePath.isNullOrBlank()) null
        else fileStore.importFile(
            imagePath,
            "yarns",
            "yarn_${_form.value.id}_${color.code.ifBlank { "c" }}.jpg",
        ).absolutePath
    }.getOrNull()
    // Blank label or hex keeps the current value; the imported path goes first, listed once.
    _form.update { f ->
        f.copy(
            colorName = label.ifBlank { f.colorName },
            colorHex = hex.ifBlank { f.colorHex },
            imagePaths = if (local != null) listOf(local) + f.imagePaths.filter { it != local } else f.imagePaths,
            // Seed the color-card thumbnail with the imported image.
            colorCardImagePath = local ?: f.colorCardImagePath,
        )
    }
}
