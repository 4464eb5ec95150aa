package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.platform.currentTimeMillis

/** Imports the file at [uri] into the "yarns" store and returns its absolute path. */
internal class ThumbnailPathResolver(
  private val model: YarnListViewModel,
  private val uri: String,
  private val yarnId: String,
  private val index: Int,
) {
  suspend fun resolve(): String {
    val displayName = model.fileStore.resolveDisplayName(uri)
    // Extensions outside this list, or a missing extension, fall back to "jpg"; "Photo.PNG" gives
    // "png".
    val extension =
      displayName?.substringAfterLast('.', "")?.lowercase()
        ?.takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif", "heic") }
        ?: "jpg"
    // The timestamp and the position in the batch give each import of the same yarn a new file
    // name.
    val fileName = "yarn_${yarnId}_${currentTimeMillis()}_$index.$extension"
    return model.fileStore.importFile(uri, "yarns", fileName).absolutePath
  }
}
