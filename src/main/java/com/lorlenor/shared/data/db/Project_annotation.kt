/*
 * Holds one project annotation row on a pattern page. x_norm and y_norm may be null, and
 * color_argb is stored as a Long.
 */
package com.lorlenor.shared.data.db

public data class Project_annotation(
  public val id: String,
  public val project_id: String,
  public val pattern_id: String,
  public val page: Long,
  public val x_norm: Double?,
  public val y_norm: Double?,
  public val note: String,
  public val font_size: Double,
  public val color_argb: Long,
  public val created_at: Long,
)
