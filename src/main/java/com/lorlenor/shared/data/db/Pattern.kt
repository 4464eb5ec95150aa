/*
 * Holds one pattern row as an immutable data class, with equality, hashCode and copy built from
 * all twenty-four fields.
 */
package com.lorlenor.shared.data.db

/**
 * knitted_before, is_draft and liked are typed Long rather than Boolean. Only the fields marked ?
 * may be null, so id, title, pdf_path, image_paths and the two timestamps must always be given.
 */
public data class Pattern(
  public val id: String,
  public val title: String,
  public val pdf_path: String,
  public val pdf_display_name: String?,
  public val style: String?,
  public val designer: String?,
  public val knitting_method: String?,
  public val color_tags: String?,
  public val season: String?,
  public val audience: String?,
  public val difficulty: String?,
  public val knitted_before: Long,
  public val yarn_requirements_json: String?,
  public val stitch_tags: String?,
  public val structure_notes: String?,
  public val sizes_json: String?,
  public val gauge_text: String?,
  public val image_paths: String,
  public val cover_image_path: String?,
  public val resources_json: String?,
  public val is_draft: Long,
  public val liked: Long,
  public val created_at: Long,
  public val updated_at: Long,
)
