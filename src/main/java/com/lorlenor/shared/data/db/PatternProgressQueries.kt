/*
 * Stores and reads a reading position for each pattern in the pattern_progress table: the current
 * page, an optional row, an optional highlight JSON string and when the pattern was last opened.
 * upsert writes a full row with INSERT OR REPLACE, then notifies listeners under the
 * pattern_progress table name. selectByPatternId returns a lazy Query whose inner class registers
 * under that same name, so an observed progress query re-runs after each upsert.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PatternProgressQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 4 follow the SELECT list in SelectByPatternIdQuery. current_row and
   * highlight_json are nullable and skip the !!, while the other three are asserted non-null.
   */
  public fun <T : Any> selectByPatternId(pattern_id: String, mapper: (
    pattern_id: String,
    current_page: Long,
    current_row: Long?,
    highlight_json: String?,
    last_opened_at: Long,
  ) -> T): Query<T> = SelectByPatternIdQuery(pattern_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4)!!
    )
  }

  public fun selectByPatternId(pattern_id: String): Query<Pattern_progress> =
      selectByPatternId(pattern_id) { pattern_id_, current_page, current_row, highlight_json,
      last_opened_at ->
    Pattern_progress(
      pattern_id_,
      current_page,
      current_row,
      highlight_json,
      last_opened_at
    )
  }

  /**
   * INSERT OR REPLACE writes all five columns, so a row that conflicts on a unique key is replaced
   * as a whole. Passing null for current_row or highlight_json clears a value stored earlier
   * rather than keeping it, so callers must pass the full state, not just the changed fields.
   */
  public fun upsert(
    pattern_id: String,
    current_page: Long,
    current_row: Long?,
    highlight_json: String?,
    last_opened_at: Long,
  ) {
    driver.execute(-1806628150,
        """
    |INSERT OR REPLACE INTO pattern_progress(
    |    pattern_id, current_page, current_row, highlight_json, last_opened_at
    |) VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, pattern_id)
          bindLong(1, current_page)
          bindLong(2, current_row)
          bindString(3, highlight_json)
          bindLong(4, last_opened_at)
        }
    notifyQueries(-1806628150) { emit ->
      emit("pattern_progress")
    }
  }

  private inner class SelectByPatternIdQuery<out T : Any>(
    public val pattern_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pattern_progress", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pattern_progress", listener = listener)
    }

    /**
     * pattern_id is bound on every execution. The query has no ORDER BY or LIMIT, so if several
     * rows share a pattern_id their order is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-808017123,
        """
    |SELECT pattern_progress.pattern_id, pattern_progress.current_page, pattern_progress.current_row, pattern_progress.highlight_json, pattern_progress.last_opened_at
    |FROM pattern_progress
    |WHERE pattern_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, pattern_id)
    }

    override fun toString(): String = "PatternProgress.sq:selectByPatternId"
  }
}
