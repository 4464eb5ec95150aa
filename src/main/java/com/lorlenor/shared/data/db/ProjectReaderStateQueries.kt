/*
 * Persists and loads per-project reader view state: page, zoom, ruler settings and a JSON string
 * of rulers. The state lives in the project_reader_state table. Writes go through upsert or
 * deleteByProjectId, and each write then notifies listeners on that table name.
 * SelectByProjectIdQuery registers on the same name, so an observed selectByProjectId query
 * re-runs after each write.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ProjectReaderStateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * All nine columns are asserted non-null, so a NULL in any of them throws during mapping.
   * ruler_enabled and ruler_horizontal are read as Long, not Boolean.
   */
  public fun <T : Any> selectByProjectId(project_id: String, mapper: (
    project_id: String,
    current_page: Long,
    zoom: Double,
    ruler_enabled: Long,
    ruler_horizontal: Long,
    ruler_norm: Double,
    ruler_v_norm: Double,
    rulers_json: String,
    last_opened_at: Long,
  ) -> T): Query<T> = SelectByProjectIdQuery(project_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Default overload that builds Project_reader_state. The column order must match the SELECT in
   * SelectByProjectIdQuery.
   */
  public fun selectByProjectId(project_id: String): Query<Project_reader_state> =
      selectByProjectId(project_id) { project_id_, current_page, zoom, ruler_enabled,
      ruler_horizontal, ruler_norm, ruler_v_norm, rulers_json, last_opened_at ->
    Project_reader_state(
      project_id_,
      current_page,
      zoom,
      ruler_enabled,
      ruler_horizontal,
      ruler_norm,
      ruler_v_norm,
      rulers_json,
      last_opened_at
    )
  }

  /**
   * INSERT OR REPLACE overwrites a row that conflicts on a unique key as a whole. Callers must
   * therefore pass every field, even the unchanged ones.
   */
  public fun upsert(
    project_id: String,
    current_page: Long,
    zoom: Double,
    ruler_enabled: Long,
    ruler_horizontal: Long,
    ruler_norm: Double,
    ruler_v_norm: Double,
    rulers_json: String,
    last_opened_at: Long,
  ) {
    // Nine placeholders bound with zero-based indices in column order.
    driver.execute(-1467563518, """
        |INSERT OR REPLACE INTO project_reader_state(
        |    project_id, current_page, zoom, ruler_enabled, ruler_horizontal, ruler_norm, ruler_v_norm, rulers_json, last_opened_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, project_id)
          bindLong(1, current_page)
          bindDouble(2, zoom)
          bindLong(3, ruler_enabled)
          bindLong(4, ruler_horizontal)
          bindDouble(5, ruler_norm)
          bindDouble(6, ruler_v_norm)
          bindString(7, rulers_json)
          bindLong(8, last_opened_at)
        }
    notifyQueries(-1467563518) { emit ->
      emit("project_reader_state")
    }
  }

  public fun deleteByProjectId(project_id: String) {
    // Listeners are notified afterwards even if no row matched.
    driver.execute(-1706486241, """DELETE FROM project_reader_state WHERE project_id = ?""", 1) {
          bindString(0, project_id)
        }
    notifyQueries(-1706486241) { emit ->
      emit("project_reader_state")
    }
  }

  /**
   * Holds project_id so that each re-execution after a notification binds the same filter.
   */
  private inner class SelectByProjectIdQuery<out T : Any>(
    public val project_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("project_reader_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("project_reader_state", listener = listener)
    }

    /**
     * No ORDER BY is used; the query filters on project_id alone.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-252552658, """
    |SELECT project_reader_state.project_id, project_reader_state.current_page, project_reader_state.zoom, project_reader_state.ruler_enabled, project_reader_state.ruler_horizontal, project_reader_state.ruler_norm, project_reader_state.ruler_v_norm, project_reader_state.rulers_json, project_reader_state.last_opened_at
    |FROM project_reader_state
    |WHERE project_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, project_id)
    }

    /**
     * Label returned by toString, which identifies this query in its string form.
     */
    override fun toString(): String = "ProjectReaderState.sq:selectByProjectId"
  }
}
