package com.lorlenor.shared.platform

/**
 * 线外本地文件能力。
 */
interface AppFileStore {
    fun patternsDir(): String
    fun patternsOcrDir(): String
    fun yarnsDir(): String
    fun yarnlibDir(): String
    fun cacheDir(): String

    /**
     * sourceUriOrPath may be a URI or a plain path; the result carries the absolute path and an
     * optional display name.
     */
    fun importFile(
        sourceUriOrPath: String,
        subdir: String,
        preferredFileName: String? = null,
    ): ImportedFile

    fun readTextFile(absolutePath: String): String?
    fun writeTextFile(absolutePath: String, content: String)
    fun writeBytes(absolutePath: String, bytes: ByteArray)
    fun fileExists(absolutePath: String): Boolean
    fun deleteIfExists(absolutePath: String)
    fun deleteFilesWithPrefix(directory: String, namePrefix: String)
    fun looksLikePdf(absolutePath: String): Boolean
    fun resolveDisplayName(sourceUriOrPath: String): String

    /**
     * Uses fileName as the preferred name and returns only the absolute path, dropping the display
     * name.
     */
    fun copyInto(sourceUriOrPath: String, subdir: String, fileName: String): String =
        importFile(sourceUriOrPath, subdir, fileName).absolutePath

    /**
     * Copies an image into "yarns" as yarn_<yarnId>_<time>.<ext>, or without a yarn into
     * "patterns" as image_<time>.<ext>, and returns the absolute path.
     */
    fun importImage(sourceUriOrPath: String, yarnId: String? = null): String {
        val name = if (yarnId != null) "yarn_${yarnId}_" else "image_"
        return copyInto(
            sourceUriOrPath,
            if (yarnId != null) "yarns" else "patterns",
            "$name${currentTimeMillis()}.${imageExtension(sourceUriOrPath)}",
        )
    }

    /** Copies an image into "patterns" as pattern_<patternId>_<time>.<ext> and returns its path. */
    fun copyImageFromUri(sourceUriOrPath: String, patternId: String): String =
        copyInto(
            sourceUriOrPath,
            "patterns",
            "pattern_${patternId}_${currentTimeMillis()}.${imageExtension(sourceUriOrPath)}",
        )

    /** The source's extension when it is a known image type, else "jpg". */
    private fun imageExtension(sourceUriOrPath: String): String =
        resolveDisplayName(sourceUriOrPath).substringAfterLast('.', "").lowercase()
            .takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif", "heic") } ?: "jpg"
}
