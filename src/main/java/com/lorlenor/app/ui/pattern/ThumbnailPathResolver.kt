package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.platform.currentTimeMillis

internal class ThumbnailPathResolver(private val model: com.lorlenor.app.ui.pattern.PatternListViewModel, private val uri: String, private val patternId: String, private val index: Int) {
   suspend operator fun invoke(): String {
      // A missing display name or extension falls through to jpg.
      val disp: String? = model.fileStore.resolveDisplayName(uri);
      // Keep the source's extension only when it is a known image type, else fall back to jpg.
      val ext: String = disp?.substringAfterLast('.', "")?.lowercase()
         ?.takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif", "heic") } ?: "jpg";

      // The timestamp and the position in the batch keep imports for one pattern distinct, e.g.
      // pattern_7_1234_0.png.
      val name: String = "pattern_" + this.patternId + "_" + currentTimeMillis() + "_" + this.index + "." + ext;
      return model.fileStore.importFile(this.uri, "patterns", name).absolutePath;
   }
}
