/*
 * Immutable record of a project with an optional pattern link and mostly nullable measurements,
 * counts, rating and progress fields.
 */
package com.lorlenor.shared.data.db

/**
 * The draft and inventory-deducted flags are Long rather than Boolean, so reads and writes handle
 * them as numbers.
 */
data class Project (
  val id: String,
  val name: String,
  val pattern_id: String?,
  val needle_mm: Double?,
  val strands: Long?,
  val gauge_stitches: Double?,
  val gauge_rows: Double?,
  val cast_on_stitches: Long?,
  val knit_rows: Long?,
  val selected_size_label: String?,
  val satisfaction_stars: Long?,
  val time_spent_ms: Long?,
  val status: String,
  val progress_percent: Long?,
  val notes: String?,
  val is_draft: Long,
  val inventory_deducted: Long,
  val created_at: Long,
  val updated_at: Long
)
