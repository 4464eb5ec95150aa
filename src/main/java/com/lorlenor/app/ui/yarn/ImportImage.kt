package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.platform.currentTimeMillis

internal fun YarnEditViewModel.importImage(uri: String, index: Int): String {
    val display = fileStore.resolveDisplayName(uri)
    // A missing display name, a name with no dot, or an unlisted type all fall back to "jpg".
    val ext = display?.substringAfterLast('.', "")?.lowercase()
        ?.takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif", "heic") } ?: "jpg"
    // The timestamp and the position in the batch keep imports for the same yarn from sharing a
    // file name.
    val stored = "yarn_${_form.value.id}_${currentTimeMillis()}_$index.$ext"
    return fileStore.importFile(uri, "yarns", stored).absolutePath
}
