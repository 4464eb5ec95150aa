/*
 * Wraps the SQL for the project_timeline_entry table around a SqlDriver. The select methods return
 * SQLDelight Query objects that run their SQL each time they are executed. Each query maps cursor
 * columns by position, either into a caller-supplied mapper or into Project_timeline_entry or
 * SelectAllImagePaths. The write methods run their statement first and then notify on the table
 * name. That notification reaches the listeners that the select queries register through
 * addListener, so observers re-query after a change. Both list queries return the newest entry_at
 * first and use created_at to order rows with equal entry_at.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ProjectTimelineQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 7 follow the SELECT column order. Only progress_percent (3) and
   * status_snapshot (4) are read without !!, so a NULL in any other column throws a
   * NullPointerException during mapping.
   */
  public fun <T : Any> selectByProjectId(project_id: String, mapper: (
    id: String,
    project_id: String,
    entry_at: Long,
    progress_percent: Long?,
    status_snapshot: String?,
    note: String,
    image_paths: String,
    created_at: Long,
  ) -> T): Query<T> = SelectByProjectIdQuery(project_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The lambda parameter is named project_id_ so it does not shadow the outer project_id argument.
   */
  public fun selectByProjectId(project_id: String): Query<Project_timeline_entry> =
      selectByProjectId(project_id) { id, project_id_, entry_at, progress_percent, status_snapshot,
      note, image_paths, created_at ->
    Project_timeline_entry(
      id,
      project_id_,
      entry_at,
      progress_percent,
      status_snapshot,
      note,
      image_paths,
      created_at
    )
  }

  /**
   * Reads columns in the same positional order as selectByProjectId, but filters on id instead of
   * project_id.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    project_id: String,
    entry_at: Long,
    progress_percent: Long?,
    status_snapshot: String?,
    note: String,
    image_paths: String,
    created_at: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectById(id: String): Query<Project_timeline_entry> = selectById(id) { id_,
      project_id, entry_at, progress_percent, status_snapshot, note, image_paths, created_at ->
    Project_timeline_entry(
      id_,
      project_id,
      entry_at,
      progress_percent,
      status_snapshot,
      note,
      image_paths,
      created_at
    )
  }

  /**
   * This query takes no argument, so it is built with the Query factory and the table name list
   * instead of an inner class. It returns rows for every project, newest first.
   */
  public fun <T : Any> selectAllImagePaths(mapper: (project_id: String, image_paths: String) -> T):
      Query<T> = Query(343221824, arrayOf("project_timeline_entry"), driver,
      "ProjectTimeline.sq", "selectAllImagePaths",
      """
  |SELECT project_id, image_paths
  |FROM project_timeline_entry
  |ORDER BY entry_at DESC, created_at DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAllImagePaths(): Query<SelectAllImagePaths> = selectAllImagePaths { project_id,
      image_paths ->
    SelectAllImagePaths(
      project_id,
      image_paths
    )
  }

  public fun insert(
    id: String,
    project_id: String,
    entry_at: Long,
    progress_percent: Long?,
    status_snapshot: String?,
    note: String,
    image_paths: String,
    created_at: Long,
  ) {
    // Bind positions 0 to 7 line up with the eight placeholders in column order. progress_percent
    // and status_snapshot may be bound as null.
    driver.execute(-1334170447,
        """
    |INSERT INTO project_timeline_entry(
    |    id, project_id, entry_at, progress_percent, status_snapshot, note, image_paths, created_at
    |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, project_id)
          bindLong(2, entry_at)
          bindLong(3, progress_percent)
          bindString(4, status_snapshot)
          bindString(5, note)
          bindString(6, image_paths)
          bindLong(7, created_at)
        }
    // Runs only after the insert has executed, so any Query listening on project_timeline_entry
    // re-runs and sees the new row.
    notifyQueries(-1334170447) { emit ->
      emit("project_timeline_entry")
    }
  }

  /**
   * id comes last because it binds the WHERE placeholder after the five SET values. project_id and
   * created_at are never changed here. If no row has that id, zero rows are updated, but listeners
   * are still notified.
   */
  public fun update(
    entry_at: Long,
    progress_percent: Long?,
    status_snapshot: String?,
    note: String,
    image_paths: String,
    id: String,
  ) {
    driver.execute(-989224255,
        """
    |UPDATE project_timeline_entry SET
    |    entry_at = ?,
    |    progress_percent = ?,
    |    status_snapshot = ?,
    |    note = ?,
    |    image_paths = ?
    |WHERE id = ?
    """.trimMargin(), 6) {
          bindLong(0, entry_at)
          bindLong(1, progress_percent)
          bindString(2, status_snapshot)
          bindString(3, note)
          bindString(4, image_paths)
          bindString(5, id)
        }
    notifyQueries(-989224255) { emit ->
      emit("project_timeline_entry")
    }
  }

  /**
   * Notification happens whether or not a row matched the id.
   */
  public fun deleteById(id: String) {
    driver.execute(-1996933611, """DELETE FROM project_timeline_entry WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1996933611) { emit ->
      emit("project_timeline_entry")
    }
  }

  /**
   * Removes every timeline entry belonging to one project with a single statement.
   */
  public fun deleteByProjectId(project_id: String) {
    driver.execute(-2005296166, """DELETE FROM project_timeline_entry WHERE project_id = ?""", 1) {
          bindString(0, project_id)
        }
    notifyQueries(-2005296166) { emit ->
      emit("project_timeline_entry")
    }
  }

  /**
   * Keeps project_id as a field so that each execute re-binds the same argument. Listeners are
   * registered per table, so a write to any project's entries triggers re-execution.
   */
  private inner class SelectByProjectIdQuery<out T : Any>(
    public val project_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("project_timeline_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("project_timeline_entry", listener = listener)
    }

    /**
     * The mapper here is the cursor handler that Query supplies, for example for executeAsList,
     * not the row mapper passed to the constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-551362583,
        """
    |SELECT project_timeline_entry.id, project_timeline_entry.project_id, project_timeline_entry.entry_at, project_timeline_entry.progress_percent, project_timeline_entry.status_snapshot, project_timeline_entry.note, project_timeline_entry.image_paths, project_timeline_entry.created_at
    |FROM project_timeline_entry
    |WHERE project_id = ?
    |ORDER BY entry_at DESC, created_at DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, project_id)
    }

    override fun toString(): String = "ProjectTimeline.sq:selectByProjectId"
  }

  /**
   * Works like SelectByProjectIdQuery, but binds id and has no ORDER BY.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("project_timeline_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("project_timeline_entry", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1122511642,
        """
    |SELECT project_timeline_entry.id, project_timeline_entry.project_id, project_timeline_entry.entry_at, project_timeline_entry.progress_percent, project_timeline_entry.status_snapshot, project_timeline_entry.note, project_timeline_entry.image_paths, project_timeline_entry.created_at
    |FROM project_timeline_entry
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ProjectTimeline.sq:selectById"
  }
}
