/*
 * Reads and writes rows of the pattern table through a SqlDriver, handing each 24-column row
 * either to a caller-supplied mapper or to the Pattern constructor. The select methods return
 * Query objects that run their SQL only when executed and that register listeners under the table
 * key "pattern". insert, update and deleteById each run one statement and then call notifyQueries
 * with that same key, so live selectAll and selectById queries are told to re-run. The cursor
 * index order, the SELECT column order and the mapper parameter order must all agree, and each
 * integer passed with a statement is the driver's cache key for that statement.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies the shared driver, transaction support and notifyQueries, which every
 * write below uses after executing.
 */
public class PatternQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a query over the whole table ordered with drafts first, because is_draft DESC puts 1
   * before 0, and newest updated_at next. For example, a draft updated at 5 comes before a
   * non-draft updated at 9. Cursor index i is the i-th selected column, and the !! columns (id,
   * title, pdf_path, knitted_before, image_paths, is_draft, liked, created_at, updated_at) throw
   * NullPointerException if a row holds NULL there.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    title: String,
    pdf_path: String,
    pdf_display_name: String?,
    style: String?,
    designer: String?,
    knitting_method: String?,
    color_tags: String?,
    season: String?,
    audience: String?,
    difficulty: String?,
    knitted_before: Long,
    yarn_requirements_json: String?,
    stitch_tags: String?,
    structure_notes: String?,
    sizes_json: String?,
    gauge_text: String?,
    image_paths: String,
    cover_image_path: String?,
    resources_json: String?,
    is_draft: Long,
    liked: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(2026971319, arrayOf("pattern"), driver, "Pattern.sq", "selectAll",
      "SELECT pattern.id, pattern.title, pattern.pdf_path, pattern.pdf_display_name, pattern.style, pattern.designer, pattern.knitting_method, pattern.color_tags, pattern.season, pattern.audience, pattern.difficulty, pattern.knitted_before, pattern.yarn_requirements_json, pattern.stitch_tags, pattern.structure_notes, pattern.sizes_json, pattern.gauge_text, pattern.image_paths, pattern.cover_image_path, pattern.resources_json, pattern.is_draft, pattern.liked, pattern.created_at, pattern.updated_at${'\n'}FROM pattern${'\n'}ORDER BY is_draft DESC, updated_at DESC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23)!!
    )
  }

  /**
   * Passes the row values positionally into Pattern, so the order here must match the Pattern
   * constructor. Many neighbouring parameters are String?, so a swap would still compile but put
   * values in the wrong fields.
   */
  public fun selectAll(): Query<Pattern> = selectAll { id, title, pdf_path, pdf_display_name,
      style, designer, knitting_method, color_tags, season, audience, difficulty, knitted_before,
      yarn_requirements_json, stitch_tags, structure_notes, sizes_json, gauge_text, image_paths,
      cover_image_path, resources_json, is_draft, liked, created_at, updated_at ->
    Pattern(
      id,
      title,
      pdf_path,
      pdf_display_name,
      style,
      designer,
      knitting_method,
      color_tags,
      season,
      audience,
      difficulty,
      knitted_before,
      yarn_requirements_json,
      stitch_tags,
      structure_notes,
      sizes_json,
      gauge_text,
      image_paths,
      cover_image_path,
      resources_json,
      is_draft,
      liked,
      created_at,
      updated_at
    )
  }

  /**
   * Uses the same column mapping as selectAll, but SelectByIdQuery binds the id and filters by it,
   * so an id with no matching row yields zero rows rather than an error.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    title: String,
    pdf_path: String,
    pdf_display_name: String?,
    style: String?,
    designer: String?,
    knitting_method: String?,
    color_tags: String?,
    season: String?,
    audience: String?,
    difficulty: String?,
    knitted_before: Long,
    yarn_requirements_json: String?,
    stitch_tags: String?,
    structure_notes: String?,
    sizes_json: String?,
    gauge_text: String?,
    image_paths: String,
    cover_image_path: String?,
    resources_json: String?,
    is_draft: Long,
    liked: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23)!!
    )
  }

  /**
   * The row's id is named id_ so it does not shadow this function's id parameter; it is the value
   * read back from the row.
   */
  public fun selectById(id: String): Query<Pattern> = selectById(id) { id_, title, pdf_path,
      pdf_display_name, style, designer, knitting_method, color_tags, season, audience, difficulty,
      knitted_before, yarn_requirements_json, stitch_tags, structure_notes, sizes_json, gauge_text,
      image_paths, cover_image_path, resources_json, is_draft, liked, created_at, updated_at ->
    Pattern(
      id_,
      title,
      pdf_path,
      pdf_display_name,
      style,
      designer,
      knitting_method,
      color_tags,
      season,
      audience,
      difficulty,
      knitted_before,
      yarn_requirements_json,
      stitch_tags,
      structure_notes,
      sizes_json,
      gauge_text,
      image_paths,
      cover_image_path,
      resources_json,
      is_draft,
      liked,
      created_at,
      updated_at
    )
  }

  /**
   * Binds all 24 columns by position; nullable arguments are written as SQL NULL when they are
   * null.
   */
  public fun insert(
    id: String,
    title: String,
    pdf_path: String,
    pdf_display_name: String?,
    style: String?,
    designer: String?,
    knitting_method: String?,
    color_tags: String?,
    season: String?,
    audience: String?,
    difficulty: String?,
    knitted_before: Long,
    yarn_requirements_json: String?,
    stitch_tags: String?,
    structure_notes: String?,
    sizes_json: String?,
    gauge_text: String?,
    image_paths: String,
    cover_image_path: String?,
    resources_json: String?,
    is_draft: Long,
    liked: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The 24 passed here must equal the number of ? placeholders and the number of bind calls
    // below, whose indices run from 0 to 23.
    driver.execute(-352671161,
        """
        |INSERT INTO pattern(
        |    id, title, pdf_path, pdf_display_name, style, designer, knitting_method, color_tags, season, audience, difficulty,
        |    knitted_before, yarn_requirements_json, stitch_tags, structure_notes,
        |    sizes_json, gauge_text, image_paths, cover_image_path, resources_json, is_draft, liked, created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 24) {
          bindString(0, id)
          bindString(1, title)
          bindString(2, pdf_path)
          bindString(3, pdf_display_name)
          bindString(4, style)
          bindString(5, designer)
          bindString(6, knitting_method)
          bindString(7, color_tags)
          bindString(8, season)
          bindString(9, audience)
          bindString(10, difficulty)
          bindLong(11, knitted_before)
          bindString(12, yarn_requirements_json)
          bindString(13, stitch_tags)
          bindString(14, structure_notes)
          bindString(15, sizes_json)
          bindString(16, gauge_text)
          bindString(17, image_paths)
          bindString(18, cover_image_path)
          bindString(19, resources_json)
          bindLong(20, is_draft)
          bindLong(21, liked)
          bindLong(22, created_at)
          bindLong(23, updated_at)
        }
    // Notifying only after execute means listeners re-query once the row is already written; the
    // emitted "pattern" key is the one the select queries listen on.
    notifyQueries(-352671161) { emit ->
      emit("pattern")
    }
  }

  /**
   * id comes last because it fills the WHERE placeholder. created_at has no SET entry, so the
   * stored creation time is kept. If the id matches no row, the UPDATE changes nothing, yet
   * listeners are still notified.
   */
  public fun update(
    title: String,
    pdf_path: String,
    pdf_display_name: String?,
    style: String?,
    designer: String?,
    knitting_method: String?,
    color_tags: String?,
    season: String?,
    audience: String?,
    difficulty: String?,
    knitted_before: Long,
    yarn_requirements_json: String?,
    stitch_tags: String?,
    structure_notes: String?,
    sizes_json: String?,
    gauge_text: String?,
    image_paths: String,
    cover_image_path: String?,
    resources_json: String?,
    is_draft: Long,
    liked: Long,
    updated_at: Long,
    id: String,
  ) {
    // There are 23 parameters in all: 22 SET values (indices 0 to 21) plus the WHERE id at index
    // 22.
    driver.execute(-7724969,
        """
        |UPDATE pattern SET
        |    title = ?,
        |    pdf_path = ?,
        |    pdf_display_name = ?,
        |    style = ?,
        |    designer = ?,
        |    knitting_method = ?,
        |    color_tags = ?,
        |    season = ?,
        |    audience = ?,
        |    difficulty = ?,
        |    knitted_before = ?,
        |    yarn_requirements_json = ?,
        |    stitch_tags = ?,
        |    structure_notes = ?,
        |    sizes_json = ?,
        |    gauge_text = ?,
        |    image_paths = ?,
        |    cover_image_path = ?,
        |    resources_json = ?,
        |    is_draft = ?,
        |    liked = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 23) {
          bindString(0, title)
          bindString(1, pdf_path)
          bindString(2, pdf_display_name)
          bindString(3, style)
          bindString(4, designer)
          bindString(5, knitting_method)
          bindString(6, color_tags)
          bindString(7, season)
          bindString(8, audience)
          bindString(9, difficulty)
          bindLong(10, knitted_before)
          bindString(11, yarn_requirements_json)
          bindString(12, stitch_tags)
          bindString(13, structure_notes)
          bindString(14, sizes_json)
          bindString(15, gauge_text)
          bindString(16, image_paths)
          bindString(17, cover_image_path)
          bindString(18, resources_json)
          bindLong(19, is_draft)
          bindLong(20, liked)
          bindLong(21, updated_at)
          // Binding id at index 22 targets the final WHERE placeholder; moving it would shift
          // every SET value by one.
          bindString(22, id)
        }
    notifyQueries(-7724969) { emit ->
      emit("pattern")
    }
  }

  /**
   * Deletes the row with this id. An unknown id deletes nothing but still triggers notification,
   * so listening queries re-run anyway.
   */
  public fun deleteById(id: String) {
    driver.execute(1832188075, """DELETE FROM pattern WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1832188075) { emit ->
      emit("pattern")
    }
  }

  /**
   * Keeps the id so that each execute can bind it again. Listeners attach to the whole "pattern"
   * key, so a write to any row, not only this id, makes this query re-run.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pattern", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pattern", listener = listener)
    }

    /**
     * Runs the filtered SELECT with one bound parameter on each call; the mapper given here is the
     * driver-level wrapper that Query builds around the row mapper passed to the constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1588357252,
        """
        |SELECT pattern.id, pattern.title, pattern.pdf_path, pattern.pdf_display_name, pattern.style, pattern.designer, pattern.knitting_method, pattern.color_tags, pattern.season, pattern.audience, pattern.difficulty, pattern.knitted_before, pattern.yarn_requirements_json, pattern.stitch_tags, pattern.structure_notes, pattern.sizes_json, pattern.gauge_text, pattern.image_paths, pattern.cover_image_path, pattern.resources_json, pattern.is_draft, pattern.liked, pattern.created_at, pattern.updated_at
        |FROM pattern
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Labels the query with its source file and name, for example in logs.
     */
    override fun toString(): String = "Pattern.sq:selectById"
  }
}
