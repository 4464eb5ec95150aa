/*
 * Immutable row value for one project's reader view, keyed by project_id, holding page, zoom,
 * ruler values and a timestamp.
 */
package com.lorlenor.shared.data.db

public data class Project_reader_state(
  public val project_id: String,
  public val current_page: Long,
  public val zoom: Double,
  public val ruler_enabled: Long,
  public val ruler_horizontal: Long,
  public val ruler_norm: Double,
  public val ruler_v_norm: Double,
  public val rulers_json: String,
  public val last_opened_at: Long,
)
