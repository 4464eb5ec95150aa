package com.lorlenor.shared.domain.model

/**
 * Only id, title and kind are required; with the default empty lists, coverPath returns null.
 */
data class Motif(
    val id: String,
    val title: String,
    val kind: MotifKind,
    val textInstructions: String = "",
    val chartImagePaths: List<String> = emptyList(),
    val photoPaths: List<String> = emptyList(),
    val sourceText: String = "",
    val createdAtMs: Long = 0L,
) {
    /** First non-blank chart image path, falling back to the first non-blank photo path. */
    fun coverPath(): String? =
        chartImagePaths.firstOrNull { it.isNotBlank() }
            ?: photoPaths.firstOrNull { it.isNotBlank() }
}
