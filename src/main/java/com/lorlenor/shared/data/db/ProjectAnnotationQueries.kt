/*
 * Stores and reads annotations for one page of a project in the project_annotation table through a
 * SqlDriver. Each write method runs its SQL and then calls notifyQueries with the table name.
 * Listeners that SelectByProjectAndPageQuery registered on that same table name are then told to
 * re-run. So any live selectByProjectAndPage query sees inserts, upserts and deletes without
 * polling. Reads map cursor columns by position, so the SELECT column order and the mapper
 * argument order must stay aligned.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ProjectAnnotationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by zero-based index in the order of the SELECT list. Only x_norm (4) and y_norm
   * (5) may be null; every other column is asserted non-null with !!, so a null there throws when
   * the row is mapped.
   */
  public fun <T : Any> selectByProjectAndPage(
    project_id: String,
    page: Long,
    mapper: (
      id: String,
      project_id: String,
      pattern_id: String,
      page: Long,
      x_norm: Double?,
      y_norm: Double?,
      note: String,
      font_size: Double,
      color_argb: Long,
      created_at: Long,
    ) -> T,
  ): Query<T> = SelectByProjectAndPageQuery(project_id, page) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getString(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * Uses the generic overload with a mapper that builds Project_annotation. The trailing
   * underscores keep the lambda parameters from shadowing the method's own project_id and page.
   */
  public fun selectByProjectAndPage(project_id: String, page: Long): Query<Project_annotation> =
      selectByProjectAndPage(project_id, page) { id, project_id_, pattern_id, page_, x_norm, y_norm,
      note, font_size, color_argb, created_at ->
    Project_annotation(
      id,
      project_id_,
      pattern_id,
      page_,
      x_norm,
      y_norm,
      note,
      font_size,
      color_argb,
      created_at
    )
  }

  /**
   * Plain INSERT without OR REPLACE; use upsert when a row with the same key may already exist.
   */
  public fun insert(
    id: String,
    project_id: String,
    pattern_id: String,
    page: Long,
    x_norm: Double?,
    y_norm: Double?,
    note: String,
    font_size: Double,
    color_argb: Long,
    created_at: Long,
  ) {
    // The same integer identifier is passed to execute and notifyQueries for this statement. Bind
    // indices are zero-based and match the column list, so index 4 receives x_norm.
    driver.execute(192242655, """
        |INSERT INTO project_annotation(
        |    id, project_id, pattern_id, page, x_norm, y_norm, note, font_size, color_argb, created_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, project_id)
          bindString(2, pattern_id)
          bindLong(3, page)
          bindDouble(4, x_norm)
          bindDouble(5, y_norm)
          bindString(6, note)
          bindDouble(7, font_size)
          bindLong(8, color_argb)
          bindLong(9, created_at)
        }
    // Emitting the table name notifies every listener added through addListener on
    // "project_annotation", including ones for other projects or pages.
    notifyQueries(192242655) { emit ->
      emit("project_annotation")
    }
  }

  public fun upsert(
    id: String,
    project_id: String,
    pattern_id: String,
    page: Long,
    x_norm: Double?,
    y_norm: Double?,
    note: String,
    font_size: Double,
    color_argb: Long,
    created_at: Long,
  ) {
    // With INSERT OR REPLACE, SQLite deletes a row that conflicts on a unique key and inserts this
    // one. Every column is rewritten, created_at included, so callers must pass the original value
    // to keep it.
    driver.execute(537639509, """
        |INSERT OR REPLACE INTO project_annotation(
        |    id, project_id, pattern_id, page, x_norm, y_norm, note, font_size, color_argb, created_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, project_id)
          bindString(2, pattern_id)
          bindLong(3, page)
          bindDouble(4, x_norm)
          bindDouble(5, y_norm)
          bindString(6, note)
          bindDouble(7, font_size)
          bindLong(8, color_argb)
          bindLong(9, created_at)
        }
    notifyQueries(537639509) { emit ->
      emit("project_annotation")
    }
  }

  public fun deleteById(id: String) {
    // Deleting an id that does not exist changes nothing, but listeners are still notified
    // afterwards.
    driver.execute(-133618109, """DELETE FROM project_annotation WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-133618109) { emit ->
      emit("project_annotation")
    }
  }

  public fun deleteByProjectId(project_id: String) {
    // Removes every annotation of the project across all pages in one statement.
    driver.execute(-1626227732, """DELETE FROM project_annotation WHERE project_id = ?""", 1) {
          bindString(0, project_id)
        }
    notifyQueries(-1626227732) { emit ->
      emit("project_annotation")
    }
  }

  /**
   * Inner class so it can reach the enclosing driver. It keeps project_id and page so each
   * re-execution binds the same filter.
   */
  private inner class SelectByProjectAndPageQuery<out T : Any>(
    public val project_id: String,
    public val page: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("project_annotation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("project_annotation", listener = listener)
    }

    /**
     * Rows come back oldest first by created_at. Bind order is project_id and then page, matching
     * the two placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-836606426, """
    |SELECT project_annotation.id, project_annotation.project_id, project_annotation.pattern_id, project_annotation.page, project_annotation.x_norm, project_annotation.y_norm, project_annotation.note, project_annotation.font_size, project_annotation.color_argb, project_annotation.created_at
    |FROM project_annotation
    |WHERE project_id = ? AND page = ?
    |ORDER BY created_at ASC
    """.trimMargin(), mapper, 2) {
      bindString(0, project_id)
      bindLong(1, page)
    }

    /**
     * Label returned by toString, which identifies this query in its string form.
     */
    override fun toString(): String = "ProjectAnnotation.sq:selectByProjectAndPage"
  }
}
