/*
 * Immutable record of a pattern's current page, optional row, optional highlight JSON and
 * last-opened time.
 */
package com.lorlenor.shared.data.db

data class Pattern_progress (
  val pattern_id: String,
  val current_page: Long,
  val current_row: Long?,
  val highlight_json: String?,
  val last_opened_at: Long
)
