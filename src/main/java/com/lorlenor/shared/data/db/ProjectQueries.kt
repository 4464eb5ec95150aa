/*
 * Reads and writes the project table and its project_yarn link table through a SqlDriver. Each
 * SELECT comes as a pair: a generic method hands a row's columns, in SELECT order, to a
 * caller-supplied mapper, and a convenience overload builds Project, Project_yarn or
 * SelectYarnLinks from them. Selects without arguments use the library Query directly. Selects
 * with an argument use private inner Query classes that bind the argument on every execution and
 * register listeners on the tables they read. Each write runs driver.execute and then
 * notifyQueries with the table it touched, so queries listening on that table are told to re-run.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl so callers can group several of these writes into one transaction, for
 * example clearYarns followed by several linkYarn calls.
 */
class ProjectQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives all 19 columns by cursor index 0 to 18, which must stay in the same order
   * as the SELECT list. The !! on id, name, status, is_draft, inventory_deducted, created_at and
   * updated_at throws if such a column is NULL, while the other columns pass null through. Rows
   * with a higher is_draft come first, then newer updated_at. With is_draft 1 and 0, a row with
   * is_draft 1 updated at 100 precedes one with is_draft 0 updated at 500. The query listens only
   * on "project", so link-table writes do not refresh it.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    pattern_id: String?,
    needle_mm: Double?,
    strands: Long?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    cast_on_stitches: Long?,
    knit_rows: Long?,
    selected_size_label: String?,
    satisfaction_stars: Long?,
    time_spent_ms: Long?,
    status: String,
    progress_percent: Long?,
    notes: String?,
    is_draft: Long,
    inventory_deducted: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(721225678, arrayOf("project"), driver, "Project.sq", "selectAll",
      """
      |SELECT project.id, project.name, project.pattern_id, project.needle_mm, project.strands, project.gauge_stitches, project.gauge_rows, project.cast_on_stitches, project.knit_rows, project.selected_size_label, project.satisfaction_stars, project.time_spent_ms, project.status, project.progress_percent, project.notes, project.is_draft, project.inventory_deducted, project.created_at, project.updated_at
      |FROM project
      |ORDER BY is_draft DESC, updated_at DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getDouble(3),
      cursor.getLong(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!
    )
  }

  /**
   * Passes each column straight into the Project constructor in declared order. A reorder of
   * Project's parameters must be mirrored here, or values of the same type, such as the Long?
   * strands and cast_on_stitches, would silently land in the wrong fields.
   */
  public fun selectAll(): Query<Project> = selectAll { id, name, pattern_id, needle_mm, strands,
      gauge_stitches, gauge_rows, cast_on_stitches, knit_rows, selected_size_label,
      satisfaction_stars, time_spent_ms, status, progress_percent, notes, is_draft,
      inventory_deducted, created_at, updated_at ->
    Project(
      id,
      name,
      pattern_id,
      needle_mm,
      strands,
      gauge_stitches,
      gauge_rows,
      cast_on_stitches,
      knit_rows,
      selected_size_label,
      satisfaction_stars,
      time_spent_ms,
      status,
      progress_percent,
      notes,
      is_draft,
      inventory_deducted,
      created_at,
      updated_at
    )
  }

  /**
   * Uses the same column mapping as selectAll, but the rows come from SelectByIdQuery, which binds
   * id to the WHERE clause each time the query runs. An id with no row gives an empty result
   * rather than an error.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    pattern_id: String?,
    needle_mm: Double?,
    strands: Long?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    cast_on_stitches: Long?,
    knit_rows: Long?,
    selected_size_label: String?,
    satisfaction_stars: Long?,
    time_spent_ms: Long?,
    status: String,
    progress_percent: Long?,
    notes: String?,
    is_draft: Long,
    inventory_deducted: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getDouble(3),
      cursor.getLong(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!
    )
  }

  /**
   * The lambda names the first column id_ so it does not shadow the method's id parameter; the
   * value passed to Project is the column read from the row.
   */
  public fun selectById(id: String): Query<Project> = selectById(id) { id_, name, pattern_id,
      needle_mm, strands, gauge_stitches, gauge_rows, cast_on_stitches, knit_rows,
      selected_size_label, satisfaction_stars, time_spent_ms, status, progress_percent, notes,
      is_draft, inventory_deducted, created_at, updated_at ->
    Project(
      id_,
      name,
      pattern_id,
      needle_mm,
      strands,
      gauge_stitches,
      gauge_rows,
      cast_on_stitches,
      knit_rows,
      selected_size_label,
      satisfaction_stars,
      time_spent_ms,
      status,
      progress_percent,
      notes,
      is_draft,
      inventory_deducted,
      created_at,
      updated_at
    )
  }

  /**
   * Returns every link row with no filter and no ORDER BY, so row order is whatever SQLite yields,
   * and used_grams may be null. Listens on project_yarn only.
   */
  public fun <T : Any> selectAllYarnLinks(mapper: (
    project_id: String,
    yarn_id: String,
    used_grams: Double?,
  ) -> T): Query<T> = Query(-1383313753, arrayOf("project_yarn"), driver, "Project.sq",
      "selectAllYarnLinks", """
  |SELECT project_id, yarn_id, used_grams
  |FROM project_yarn
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)
    )
  }

  /**
   * Wraps each link row in Project_yarn, keeping the project_id, yarn_id, used_grams order of the
   * SELECT.
   */
  public fun selectAllYarnLinks(): Query<Project_yarn> = selectAllYarnLinks { project_id, yarn_id,
      used_grams ->
    Project_yarn(
      project_id,
      yarn_id,
      used_grams
    )
  }

  /**
   * Leaves project_id out of the mapper, since every row already matches the argument. Cursor
   * index 0 is yarn_id and 1 is used_grams, matching SelectYarnLinksQuery's SELECT.
   */
  public fun <T : Any> selectYarnLinks(project_id: String, mapper: (
    yarn_id: String,
    used_grams: Double?,
  ) -> T): Query<T> = SelectYarnLinksQuery(project_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)
    )
  }

  /**
   * Builds a two-field SelectYarnLinks from each result row.
   */
  public fun selectYarnLinks(project_id: String): Query<SelectYarnLinks> = selectYarnLinks(project_id)
      { yarn_id, used_grams ->
    SelectYarnLinks(
      yarn_id,
      used_grams
    )
  }

  /**
   * Has no mapper overload: each row is reduced to its yarn_id, and !! throws if that column is
   * NULL.
   */
  public fun selectYarnIds(project_id: String): Query<String> = SelectYarnIdsQuery(project_id) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the full project rows linked to yarn_id through project_yarn, newest updated_at first.
   * The join is not deduplicated, so a project with more than one link row for the same yarn would
   * appear once per matching row.
   */
  public fun <T : Any> selectByYarnId(yarn_id: String, mapper: (
    id: String,
    name: String,
    pattern_id: String?,
    needle_mm: Double?,
    strands: Long?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    cast_on_stitches: Long?,
    knit_rows: Long?,
    selected_size_label: String?,
    satisfaction_stars: Long?,
    time_spent_ms: Long?,
    status: String,
    progress_percent: Long?,
    notes: String?,
    is_draft: Long,
    inventory_deducted: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectByYarnIdQuery(yarn_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getDouble(3),
      cursor.getLong(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!
    )
  }

  /**
   * Builds Project exactly as selectAll does, so the same parameter-order rule applies.
   */
  public fun selectByYarnId(yarn_id: String): Query<Project> = selectByYarnId(yarn_id) { id, name,
      pattern_id, needle_mm, strands, gauge_stitches, gauge_rows, cast_on_stitches, knit_rows,
      selected_size_label, satisfaction_stars, time_spent_ms, status, progress_percent, notes,
      is_draft, inventory_deducted, created_at, updated_at ->
    Project(
      id,
      name,
      pattern_id,
      needle_mm,
      strands,
      gauge_stitches,
      gauge_rows,
      cast_on_stitches,
      knit_rows,
      selected_size_label,
      satisfaction_stars,
      time_spent_ms,
      status,
      progress_percent,
      notes,
      is_draft,
      inventory_deducted,
      created_at,
      updated_at
    )
  }

  /**
   * Every column, including id, created_at and updated_at, comes from the caller; nothing is
   * defaulted here. Nullable parameters that are null are stored as NULL.
   */
  public fun insert(
    id: String,
    name: String,
    pattern_id: String?,
    needle_mm: Double?,
    strands: Long?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    cast_on_stitches: Long?,
    knit_rows: Long?,
    selected_size_label: String?,
    satisfaction_stars: Long?,
    time_spent_ms: Long?,
    status: String,
    progress_percent: Long?,
    notes: String?,
    is_draft: Long,
    inventory_deducted: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The final argument 19 is the parameter count and must equal both the number of ?
    // placeholders and the number of bind calls below.
    driver.execute(1537929872, """
    |INSERT INTO project(
    |    id, name, pattern_id, needle_mm, strands, gauge_stitches, gauge_rows,
    |    cast_on_stitches, knit_rows, selected_size_label, satisfaction_stars, time_spent_ms,
    |    status, progress_percent, notes, is_draft, inventory_deducted, created_at, updated_at
    |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 19) {
      // Bind indices are zero-based and follow the INSERT's column list, so index 0 fills id and
      // index 18 fills updated_at. Adding a column means shifting every later index.
      bindString(0, id)
      bindString(1, name)
      bindString(2, pattern_id)
      bindDouble(3, needle_mm)
      bindLong(4, strands)
      bindDouble(5, gauge_stitches)
      bindDouble(6, gauge_rows)
      bindLong(7, cast_on_stitches)
      bindLong(8, knit_rows)
      bindString(9, selected_size_label)
      bindLong(10, satisfaction_stars)
      bindLong(11, time_spent_ms)
      bindString(12, status)
      bindLong(13, progress_percent)
      bindString(14, notes)
      bindLong(15, is_draft)
      bindLong(16, inventory_deducted)
      bindLong(17, created_at)
      bindLong(18, updated_at)
    }
    // Emitting "project" makes selectAll, selectById and selectByYarnId re-run, since each listens
    // on that table.
    notifyQueries(1537929872) { emit ->
      emit("project")
    }
  }

  /**
   * Changes only status and updated_at and leaves every other column alone. Parameters follow the
   * placeholder order, so id comes last. An id with no row updates nothing and raises no error,
   * but listeners are still notified.
   */
  public fun updateStatus(
    status: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(149171378, """
    |UPDATE project SET
    |    status = ?,
    |    updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 3) {
      bindString(0, status)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(149171378) { emit ->
      emit("project")
    }
  }

  /**
   * Overwrites every column except id and created_at. A caller that wants to change one field must
   * pass the current values of the rest, for instance read through selectById. Passing null for a
   * nullable field clears it.
   */
  public fun update(
    name: String,
    pattern_id: String?,
    needle_mm: Double?,
    strands: Long?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    cast_on_stitches: Long?,
    knit_rows: Long?,
    selected_size_label: String?,
    satisfaction_stars: Long?,
    time_spent_ms: Long?,
    status: String,
    progress_percent: Long?,
    notes: String?,
    is_draft: Long,
    inventory_deducted: Long,
    updated_at: Long,
    id: String,
  ) {
    // Has 18 placeholders: 17 SET values followed by the id for the WHERE clause.
    driver.execute(1882876064, """
    |UPDATE project SET
    |    name = ?,
    |    pattern_id = ?,
    |    needle_mm = ?,
    |    strands = ?,
    |    gauge_stitches = ?,
    |    gauge_rows = ?,
    |    cast_on_stitches = ?,
    |    knit_rows = ?,
    |    selected_size_label = ?,
    |    satisfaction_stars = ?,
    |    time_spent_ms = ?,
    |    status = ?,
    |    progress_percent = ?,
    |    notes = ?,
    |    is_draft = ?,
    |    inventory_deducted = ?,
    |    updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 18) {
      bindString(0, name)
      bindString(1, pattern_id)
      bindDouble(2, needle_mm)
      bindLong(3, strands)
      bindDouble(4, gauge_stitches)
      bindDouble(5, gauge_rows)
      bindLong(6, cast_on_stitches)
      bindLong(7, knit_rows)
      bindString(8, selected_size_label)
      bindLong(9, satisfaction_stars)
      bindLong(10, time_spent_ms)
      bindString(11, status)
      bindLong(12, progress_percent)
      bindString(13, notes)
      bindLong(14, is_draft)
      bindLong(15, inventory_deducted)
      bindLong(16, updated_at)
      // id binds at index 17, the last placeholder, which belongs to WHERE id = ?.
      bindString(17, id)
    }
    notifyQueries(1882876064) { emit ->
      emit("project")
    }
  }

  /**
   * Deletes only the project row and runs no statement against project_yarn, so what happens to
   * its link rows depends on the table constraints alone.
   */
  public fun deleteById(id: String) {
    driver.execute(8778868, "DELETE FROM project WHERE id = ?", 1) {
      bindString(0, id)
    }
    // Only "project" is emitted, so selectYarnLinks and selectYarnIds, which listen on
    // project_yarn alone, are not told to re-run by this call.
    notifyQueries(8778868) { emit ->
      emit("project")
    }
  }

  /**
   * INSERT OR REPLACE replaces a row that would break a uniqueness constraint instead of failing.
   * When the table's key makes a second call for the same link collide, that call sets used_grams
   * anew rather than raising a conflict.
   */
  public fun linkYarn(
    project_id: String,
    yarn_id: String,
    used_grams: Double?,
  ) {
    driver.execute(1134405749,
        """INSERT OR REPLACE INTO project_yarn(project_id, yarn_id, used_grams) VALUES (?, ?, ?)""",
        3) {
          bindString(0, project_id)
          bindString(1, yarn_id)
          bindDouble(2, used_grams)
        }
    notifyQueries(1134405749) { emit ->
      emit("project_yarn")
    }
  }

  /**
   * Unlike linkYarn, this only changes an existing link: when no row has this project_id and
   * yarn_id pair, nothing is written. used_grams is the first parameter because its placeholder
   * comes first in the SQL.
   */
  public fun setYarnUsedGrams(
    used_grams: Double?,
    project_id: String,
    yarn_id: String,
  ) {
    driver.execute(1492088368,
        """UPDATE project_yarn SET used_grams = ? WHERE project_id = ? AND yarn_id = ?""", 3) {
          bindDouble(0, used_grams)
          bindString(1, project_id)
          bindString(2, yarn_id)
        }
    notifyQueries(1492088368) { emit ->
      emit("project_yarn")
    }
  }

  /**
   * Removes all links of one project in a single statement. To replace a project's yarn set,
   * callers can run this and the following linkYarn calls inside one transaction from
   * TransacterImpl.
   */
  public fun clearYarns(project_id: String) {
    driver.execute(1800772537, "DELETE FROM project_yarn WHERE project_id = ?", 1) {
      bindString(0, project_id)
    }
    notifyQueries(1800772537) { emit ->
      emit("project_yarn")
    }
  }

  /**
   * Holds its argument in id and binds it at each execute, so a re-run after a notification reads
   * the current row for the same id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on "project" only, the single table its SELECT reads.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("project", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("project", listener = listener)
    }

    /**
     * The SQL text is fixed and only the bound value changes; the 1 is the parameter count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(883200837, """
    |SELECT project.id, project.name, project.pattern_id, project.needle_mm, project.strands, project.gauge_stitches, project.gauge_rows, project.cast_on_stitches, project.knit_rows, project.selected_size_label, project.satisfaction_stars, project.time_spent_ms, project.status, project.progress_percent, project.notes, project.is_draft, project.inventory_deducted, project.created_at, project.updated_at
    |FROM project
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Project.sq:selectById"
  }

  /**
   * Backs selectByYarnId, whose SELECT joins project and project_yarn.
   */
  private inner class SelectByYarnIdQuery<out T : Any>(
    public val yarn_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on both tables means insert, update, deleteById, linkYarn and clearYarns all
     * prompt a refresh of the results.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("project", "project_yarn", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("project", "project_yarn", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2034771113, """
    |SELECT project.id, project.name, project.pattern_id, project.needle_mm, project.strands, project.gauge_stitches, project.gauge_rows, project.cast_on_stitches, project.knit_rows, project.selected_size_label, project.satisfaction_stars, project.time_spent_ms, project.status, project.progress_percent, project.notes, project.is_draft, project.inventory_deducted, project.created_at, project.updated_at
    |FROM project
    |INNER JOIN project_yarn ON project.id = project_yarn.project_id
    |WHERE project_yarn.yarn_id = ?
    |ORDER BY project.updated_at DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, yarn_id)
    }

    override fun toString(): String = "Project.sq:selectByYarnId"
  }

  /**
   * Backs selectYarnIds and reads project_yarn only, so only link-table writes notify it.
   */
  private inner class SelectYarnIdsQuery<out T : Any>(
    public val project_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("project_yarn", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("project_yarn", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1244636031, """
    |SELECT yarn_id
    |FROM project_yarn
    |WHERE project_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, project_id)
    }

    override fun toString(): String = "Project.sq:selectYarnIds"
  }

  /**
   * Backs selectYarnLinks. Its SELECT column order, yarn_id then used_grams, is what the mapper in
   * selectYarnLinks indexes by.
   */
  private inner class SelectYarnLinksQuery<out T : Any>(
    public val project_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("project_yarn", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("project_yarn", listener = listener)
    }

    /**
     * The query reads only project_yarn, matching the single table it listens on, and binds
     * project_id at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2091399358, """
    |SELECT yarn_id, used_grams
    |FROM project_yarn
    |WHERE project_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, project_id)
    }

    override fun toString(): String = "Project.sq:selectYarnLinks"
  }
}
