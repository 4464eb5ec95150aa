/*
 * Holds one stored pattern: its PDF location, descriptive tags, raw JSON text for yarn, sizes and
 * resources, image paths, draft and liked flags, and creation and update timestamps. Two values
 * are derived from these fields: a thumbnail path that prefers a non-blank cover image over the
 * first entry of the image list, and an upload status read from the draft flag.
 */
package com.lorlenor.shared.domain.model

/**
 * Domain model for patterns.
 */
data class Pattern(
    val id: String,
    val title: String,
    val pdfPath: String,
    val pdfDisplayName: String? = null,
    val style: String?,
    val designer: String? = null,
    val knittingMethod: KnittingMethod? = null,
    val colorTags: String?,
    val season: Season?,
    val audience: List<PatternAudience> = emptyList(),
    val difficulty: PatternDifficulty?,
    val knittedBefore: Boolean,
    val yarnRequirementsJson: String?,  // JSON
    val stitchTags: String?,
    val structureNotes: String?,
    val sizesJson: String?,  // JSON
    val gaugeText: String?,
    val imagePaths: List<String> = emptyList(),
    val coverImagePath: String? = null,
    val resourcesJson: String? = null, // JSON
    val isDraft: Boolean = false,
    val liked: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /** Cover image path if not blank, otherwise the first image path, or null. */
    fun thumbnailPath(): String? = coverImagePath?.takeUnless { it.isBlank() }
        ?: imagePaths.firstOrNull()

    /**
     * Computed on each read rather than stored, so it always follows isDraft: a draft reports
     * PendingUpload, and every other pattern reports Uploaded.
     */
    val uploadStatus: PatternUploadStatus
        get() = if (isDraft) PatternUploadStatus.PendingUpload else PatternUploadStatus.Uploaded
}
