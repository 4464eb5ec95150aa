/*
 * Reads and writes rows of the pattern_annotation table through a SqlDriver. Each row holds a
 * page, an optional row and x/y position, a note and a creation time. The two select methods
 * return lazy Query objects whose inner classes bind the arguments and run the SQL only when the
 * query is executed, then map each cursor row to the caller's type by column index. The four write
 * methods run their statement at once and then call notifyQueries for pattern_annotation. That
 * reaches every listener the select queries registered under the same table name, so observed
 * queries re-run after any write, whichever pattern it touched.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PatternAnnotationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 7 follow the SELECT list order in SelectByPatternIdQuery, so reordering
   * those columns means changing these indexes too. The !! is applied only to columns read as
   * present, while row_number, x_norm and y_norm pass through as nullable values.
   */
  public fun <T : Any> selectByPatternId(pattern_id: String, mapper: (
    id: String,
    pattern_id: String,
    page: Long,
    row_number: Long?,
    x_norm: Double?,
    y_norm: Double?,
    note: String,
    created_at: Long,
  ) -> T): Query<T> = SelectByPatternIdQuery(pattern_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The lambda names its parameter pattern_id_ so it does not shadow the outer pattern_id
   * parameter; for every returned row both hold the same value, because the query filters on it.
   */
  public fun selectByPatternId(pattern_id: String): Query<Pattern_annotation> =
      selectByPatternId(pattern_id) { id, pattern_id_, page, row_number, x_norm, y_norm, note,
      created_at ->
    Pattern_annotation(
      id,
      pattern_id_,
      page,
      row_number,
      x_norm,
      y_norm,
      note,
      created_at
    )
  }

  /**
   * Uses the same column mapping as selectByPatternId, but the SQL also filters to one page, so
   * rows are ordered by created_at only.
   */
  public fun <T : Any> selectByPatternAndPage(
    pattern_id: String,
    page: Long,
    mapper: (
      id: String,
      pattern_id: String,
      page: Long,
      row_number: Long?,
      x_norm: Double?,
      y_norm: Double?,
      note: String,
      created_at: Long,
    ) -> T,
  ): Query<T> = SelectByPatternAndPageQuery(pattern_id, page) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectByPatternAndPage(pattern_id: String, page: Long): Query<Pattern_annotation> =
      selectByPatternAndPage(pattern_id, page) { id, pattern_id_, page_, row_number, x_norm, y_norm,
      note, created_at ->
    Pattern_annotation(
      id,
      pattern_id_,
      page_,
      row_number,
      x_norm,
      y_norm,
      note,
      created_at
    )
  }

  /**
   * Arguments are bound by position, so the parameter order here must match the column list in the
   * INSERT. A null row_number, x_norm or y_norm is stored as SQL NULL.
   */
  public fun insert(
    id: String,
    pattern_id: String,
    page: Long,
    row_number: Long?,
    x_norm: Double?,
    y_norm: Double?,
    note: String,
    created_at: Long,
  ) {
    driver.execute(-280485162,
        """
    |INSERT INTO pattern_annotation(
    |    id, pattern_id, page, row_number, x_norm, y_norm, note, created_at
    |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, pattern_id)
          bindLong(2, page)
          bindLong(3, row_number)
          bindDouble(4, x_norm)
          bindDouble(5, y_norm)
          bindString(6, note)
          bindLong(7, created_at)
        }
    notifyQueries(-280485162) { emit ->
      emit("pattern_annotation")
    }
  }

  /**
   * Arguments come as note then id, matching the order of the two placeholders. An id that matches
   * no row changes nothing but still notifies listeners.
   */
  public fun updateNote(note: String, id: String) {
    driver.execute(-1424369160, """UPDATE pattern_annotation SET note = ? WHERE id = ?""", 2) {
          bindString(0, note)
          bindString(1, id)
        }
    notifyQueries(-1424369160) { emit ->
      emit("pattern_annotation")
    }
  }

  /**
   * Listeners are notified even when no row matched the id.
   */
  public fun deleteById(id: String) {
    driver.execute(635802042, """DELETE FROM pattern_annotation WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(635802042) { emit ->
      emit("pattern_annotation")
    }
  }

  /**
   * Removes every annotation of the pattern across all pages in one statement.
   */
  public fun deleteByPatternId(pattern_id: String) {
    driver.execute(-54187188, """DELETE FROM pattern_annotation WHERE pattern_id = ?""", 1) {
          bindString(0, pattern_id)
        }
    notifyQueries(-54187188) { emit ->
      emit("pattern_annotation")
    }
  }

  /**
   * Declared inner so it can use the enclosing class's driver. The listener is keyed on the whole
   * table, not on pattern_id, so a write for any other pattern also re-runs this query.
   */
  private inner class SelectByPatternIdQuery<out T : Any>(
    public val pattern_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pattern_annotation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pattern_annotation", listener = listener)
    }

    /**
     * pattern_id is bound again on each execution. Rows come sorted by page, then by created_at
     * within a page; rows with equal page and created_at have no fixed order between them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1399746395,
        """
    |SELECT pattern_annotation.id, pattern_annotation.pattern_id, pattern_annotation.page, pattern_annotation.row_number, pattern_annotation.x_norm, pattern_annotation.y_norm, pattern_annotation.note, pattern_annotation.created_at
    |FROM pattern_annotation
    |WHERE pattern_id = ?
    |ORDER BY page ASC, created_at ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, pattern_id)
    }

    /**
     * Label for this query when it is printed, such as in logs or debugging.
     */
    override fun toString(): String = "PatternAnnotation.sq:selectByPatternId"
  }

  /**
   * Keeps both filter values so every re-execution binds the same pattern and page. Like
   * SelectByPatternIdQuery, it listens on the whole table.
   */
  private inner class SelectByPatternAndPageQuery<out T : Any>(
    public val pattern_id: String,
    public val page: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pattern_annotation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pattern_annotation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(369988294,
        """
    |SELECT pattern_annotation.id, pattern_annotation.pattern_id, pattern_annotation.page, pattern_annotation.row_number, pattern_annotation.x_norm, pattern_annotation.y_norm, pattern_annotation.note, pattern_annotation.created_at
    |FROM pattern_annotation
    |WHERE pattern_id = ? AND page = ?
    |ORDER BY created_at ASC
    """.trimMargin(), mapper, 2) {
      // Indexes 0 and 1 follow the order of the two placeholders in the WHERE clause.
      bindString(0, pattern_id)
      bindLong(1, page)
    }

    override fun toString(): String = "PatternAnnotation.sq:selectByPatternAndPage"
  }
}
