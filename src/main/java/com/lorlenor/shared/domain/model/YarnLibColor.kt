/*
 * Holds a yarn library color entry and builds a display label from its code and name.
 */
package com.lorlenor.shared.domain.model

/**
 * 纱线库颜色条目。
 */
data class YarnLibColor(
    val code: String,
    val name: String,
    val hex: String?,
    val imagePath: String?,
) {
    /**
     * Trims both parts, drops blanks and shows an identical code and name once, e.g. "Red".
     */
    fun displayLabel(): String =
        listOf(code, name).map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(" ")
}
