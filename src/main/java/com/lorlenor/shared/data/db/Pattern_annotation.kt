/*
 * Immutable record of one note on a pattern page, with nullable row and coordinates.
 */
package com.lorlenor.shared.data.db

data class Pattern_annotation (
  val id: String,
  val pattern_id: String,
  val page: Long,
  val row_number: Long?,
  val x_norm: Double?,
  val y_norm: Double?,
  val note: String,
  val created_at: Long
)
