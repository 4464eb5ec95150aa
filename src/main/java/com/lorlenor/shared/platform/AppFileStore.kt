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
}
