/*
 * Describes one listed Baidu Pan file or folder; isPdf needs a non-folder whose name ends in .pdf,
 * in any letter case.
 */
package com.lorlenor.app.cloud

data class BaiduPanEntry(
    val fsId: Long,
    /** 檔案在網盤上的完整路徑 */
    val path: String,
    val name: String,
    val size: Long,
    val isDir: Boolean,
) {
    val isPdf: Boolean get() = !isDir && name.endsWith(".pdf", ignoreCase = true)

    override fun toString(): String =
        "$fsId, path=$path, name=$name, size=$size, isDir=$isDir)"
}
