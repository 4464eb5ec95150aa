/*
 * Describes a mentionable item and the text keys it answers to.
 */
package com.lorlenor.shared.domain.mention

data class MentionTarget(
    val kind: MentionKind,
    val id: String,
    val title: String,
    val subtitle: String,
    val aliases: List<String> = emptyList(),
) {
    /**
     * Title first; blanks dropped, first duplicate kept.
     */
    fun keys(): List<String> =
        listOf(title)
            .plus(aliases)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
}
