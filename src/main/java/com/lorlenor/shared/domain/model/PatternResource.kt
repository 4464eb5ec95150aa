/*
 * Titled resource entry; blank only when title and url both are.
 */
package com.lorlenor.shared.domain.model

data class PatternResource(
    val title: String = "",
    val url: String = "",
    val kind: String = "link",
) {
    fun isBlank(): Boolean = title.isBlank() && url.isBlank()
}
