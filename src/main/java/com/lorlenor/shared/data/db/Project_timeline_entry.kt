/*
 * One project timeline entry as an immutable row; only progress_percent and status_snapshot can be
 * null.
 */
package com.lorlenor.shared.data.db

public data class Project_timeline_entry(
  public val id: String,
  public val project_id: String,
  public val entry_at: Long,
  public val progress_percent: Long?,
  public val status_snapshot: String?,
  public val note: String,
  public val image_paths: String,
  public val created_at: Long,
)
