/*
 * Implements the LorlenorDatabase interface on top of a single SqlDriver, and carries the schema
 * that builds an empty database. TransacterImpl, which runs transaction blocks, and every query
 * object are built on that same driver, so they all use one connection and its transaction state.
 * The nested Schema reports version 1. Its create method builds every table and then every index,
 * and its migrate method runs no statements.
 */
package com.lorlenor.shared.data.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.lorlenor.shared.data.db.BodyMeasurementQueries
import com.lorlenor.shared.data.db.CategoryQueries
import com.lorlenor.shared.data.db.EntitlementQueries
import com.lorlenor.shared.data.db.KnitStashQueries
import com.lorlenor.shared.data.db.MetaQueries
import com.lorlenor.shared.data.db.PatternAnnotationQueries
import com.lorlenor.shared.data.db.PatternProgressQueries
import com.lorlenor.shared.data.db.PatternQueries
import com.lorlenor.shared.data.db.ProjectAnnotationQueries
import com.lorlenor.shared.data.db.ProjectQueries
import com.lorlenor.shared.data.db.ProjectReaderStateQueries
import com.lorlenor.shared.data.db.ProjectTimelineQueries
import com.lorlenor.shared.data.db.YarnQueries
import com.lorlenor.shared.data.db.LorlenorDatabase

/**
 * The driver is a plain constructor parameter, not a property. It is passed to TransacterImpl and
 * to each query object below, and this class keeps no other reference to it.
 */
internal class LorlenorDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), LorlenorDatabase {
  /**
   * Each query property is created once at construction and never reassigned. Every read of it,
   * and of the properties below, returns the same instance for the life of this object.
   */
  public override val bodyMeasurementQueries: BodyMeasurementQueries = BodyMeasurementQueries(driver)

  public override val categoryQueries: CategoryQueries = CategoryQueries(driver)

  public override val entitlementQueries: EntitlementQueries = EntitlementQueries(driver)

  public override val knitStashQueries: KnitStashQueries = KnitStashQueries(driver)

  public override val metaQueries: MetaQueries = MetaQueries(driver)

  public override val patternQueries: PatternQueries = PatternQueries(driver)

  public override val patternAnnotationQueries: PatternAnnotationQueries =
      PatternAnnotationQueries(driver)

  public override val patternProgressQueries: PatternProgressQueries = PatternProgressQueries(driver)

  public override val projectQueries: ProjectQueries = ProjectQueries(driver)

  public override val projectAnnotationQueries: ProjectAnnotationQueries =
      ProjectAnnotationQueries(driver)

  public override val projectReaderStateQueries: ProjectReaderStateQueries =
      ProjectReaderStateQueries(driver)

  public override val projectTimelineQueries: ProjectTimelineQueries = ProjectTimelineQueries(driver)

  public override val yarnQueries: YarnQueries = YarnQueries(driver)

  /**
   * QueryResult.Value as the result type means create and migrate finish synchronously and hand
   * back their value directly.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Returns a fixed 1 on every read. The tables built by create are the layout for that version.
    override val version: Long
      get() = 1

    // Runs each statement in turn through driver.execute. The identifier is null, so no prepared
    // statement is cached, and the parameter count is 0 because nothing is bound. Tables come
    // first and indexes last, since CREATE INDEX needs its table to exist. If execute throws, the
    // statements after it never run.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // trimMargin strips each line up to and including its leading |, leaving plain SQL. The
      // measurement columns are nullable REAL, so any of them can stay unset. updated_at has no
      // default, so every insert must supply it.
      driver.execute(null, """
          |CREATE TABLE body_measurement (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL DEFAULT '',
          |    template_id TEXT NOT NULL DEFAULT 'woman_m',
          |    head_circumference REAL,
          |    neck_circumference REAL,
          |    bust REAL,
          |    waist REAL,
          |    hip REAL,
          |    back_waist_hip_height REAL,
          |    shoulder REAL,
          |    back_length REAL,
          |    arm_length REAL,
          |    armhole_circumference REAL,
          |    upper_arm_circumference REAL,
          |    elbow_circumference REAL,
          |    wrist_circumference REAL,
          |    under_bust REAL,
          |    bust_separation REAL,
          |    waist_to_knee REAL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // sort_order falls back to 0 when an insert omits it.
      driver.execute(null, """
          |CREATE TABLE item_category (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    sort_order INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The two-column primary key rejects a second row with the same category_id and item_id
      // pair, so an item links to a category at most once.
      driver.execute(null, """
          |CREATE TABLE item_category_link (
          |    category_id TEXT NOT NULL,
          |    item_id TEXT NOT NULL,
          |    PRIMARY KEY(category_id, item_id)
          |)
          """.trimMargin(), 0)
      // SQLite has no boolean type, so is_pro is an INTEGER 0/1 defaulting to 0. product_id,
      // purchase_token and unlocked_at may all be NULL.
      driver.execute(null, """
          |CREATE TABLE entitlement (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    is_pro INTEGER NOT NULL DEFAULT 0,
          |    product_id TEXT,
          |    purchase_token TEXT,
          |    unlocked_at INTEGER
          |)
          """.trimMargin(), 0)
      // Because pattern_id is the primary key, a pattern appears here at most once.
      driver.execute(null, """
          |CREATE TABLE knit_stash_item (
          |    pattern_id TEXT NOT NULL PRIMARY KEY,
          |    added_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE meta (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // knitted_before, is_draft and liked are INTEGER flags defaulting to 0. image_paths defaults
      // to the text '[]', an empty JSON array, so it is never NULL. The database stores the _json
      // columns as plain text and does not parse them.
      driver.execute(null, """
          |CREATE TABLE pattern (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    pdf_path TEXT NOT NULL,
          |    pdf_display_name TEXT,
          |    style TEXT,
          |    designer TEXT,
          |    knitting_method TEXT,
          |    color_tags TEXT,
          |    season TEXT,
          |    audience TEXT,
          |    difficulty TEXT,
          |    knitted_before INTEGER NOT NULL DEFAULT 0,
          |    yarn_requirements_json TEXT,
          |    stitch_tags TEXT,
          |    structure_notes TEXT,
          |    sizes_json TEXT,
          |    gauge_text TEXT,
          |    image_paths TEXT NOT NULL DEFAULT '[]',
          |    cover_image_path TEXT,
          |    resources_json TEXT,
          |    is_draft INTEGER NOT NULL DEFAULT 0,
          |    liked INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // row_number, x_norm and y_norm are nullable, so a row can hold a page without a row number
      // or a position.
      driver.execute(null, """
          |CREATE TABLE pattern_annotation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    pattern_id TEXT NOT NULL,
          |    page INTEGER NOT NULL,
          |    row_number INTEGER,
          |    x_norm REAL,
          |    y_norm REAL,
          |    note TEXT NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by pattern_id, so there is one progress row per pattern. current_page starts at 0.
      driver.execute(null, """
          |CREATE TABLE pattern_progress (
          |    pattern_id TEXT NOT NULL PRIMARY KEY,
          |    current_page INTEGER NOT NULL DEFAULT 0,
          |    current_row INTEGER,
          |    highlight_json TEXT,
          |    last_opened_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // pattern_id is nullable TEXT without a FOREIGN KEY clause, as is every cross-table id in
      // this schema. The database therefore neither checks that the referenced row exists nor
      // removes dependent rows.
      driver.execute(null, """
          |CREATE TABLE project (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    pattern_id TEXT,
          |    needle_mm REAL,
          |    strands INTEGER,
          |    gauge_stitches REAL,
          |    gauge_rows REAL,
          |    cast_on_stitches INTEGER,
          |    knit_rows INTEGER,
          |    selected_size_label TEXT,
          |    satisfaction_stars INTEGER,
          |    time_spent_ms INTEGER,
          |    status TEXT NOT NULL,
          |    progress_percent INTEGER,
          |    notes TEXT,
          |    is_draft INTEGER NOT NULL DEFAULT 0,
          |    inventory_deducted INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite key allows each yarn once per project, and used_grams may be NULL.
      driver.execute(null, """
          |CREATE TABLE project_yarn (
          |    project_id TEXT NOT NULL,
          |    yarn_id TEXT NOT NULL,
          |    used_grams REAL,
          |    PRIMARY KEY(project_id, yarn_id)
          |)
          """.trimMargin(), 0)
      // font_size defaults to 14. The color_argb default, -16777216, is 0xFF000000 read as a
      // signed 32-bit int: the alpha bits are all set and red, green and blue are zero.
      driver.execute(null, """
          |CREATE TABLE project_annotation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    project_id TEXT NOT NULL,
          |    pattern_id TEXT NOT NULL,
          |    page INTEGER NOT NULL,
          |    x_norm REAL,
          |    y_norm REAL,
          |    note TEXT NOT NULL,
          |    font_size REAL NOT NULL DEFAULT 14,
          |    color_argb INTEGER NOT NULL DEFAULT -16777216,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by project_id, so there is one reader state per project. Every column except
      // last_opened_at has a default: page 0, zoom 1.0, rulers off, ruler_horizontal 1, both ruler
      // positions 0.5 and rulers_json '[]'.
      driver.execute(null, """
          |CREATE TABLE project_reader_state (
          |    project_id TEXT NOT NULL PRIMARY KEY,
          |    current_page INTEGER NOT NULL DEFAULT 0,
          |    zoom REAL NOT NULL DEFAULT 1.0,
          |    ruler_enabled INTEGER NOT NULL DEFAULT 0,
          |    ruler_horizontal INTEGER NOT NULL DEFAULT 1,
          |    ruler_norm REAL NOT NULL DEFAULT 0.5,
          |    ruler_v_norm REAL NOT NULL DEFAULT 0.5,
          |    rulers_json TEXT NOT NULL DEFAULT '[]',
          |    last_opened_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // project_timeline_project_idx below orders each project's entries by entry_at descending,
      // so an index scan returns the newest first.
      driver.execute(null, """
          |CREATE TABLE project_timeline_entry (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    project_id TEXT NOT NULL,
          |    entry_at INTEGER NOT NULL,
          |    progress_percent INTEGER,
          |    status_snapshot TEXT,
          |    note TEXT NOT NULL,
          |    image_paths TEXT NOT NULL DEFAULT '[]',
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The blank | lines become empty lines after trimMargin, which SQLite ignores.
      // thickness_mode defaults to the text 'Weight'. for_sale, sold, liked and is_draft are 0/1
      // flags defaulting to 0.
      driver.execute(null, """
          |CREATE TABLE yarn (
          |
          |    id TEXT NOT NULL PRIMARY KEY,
          |
          |    name TEXT NOT NULL,
          |
          |    brand TEXT,
          |
          |    color_name TEXT NOT NULL,
          |
          |    color_hex TEXT,
          |
          |    weight TEXT NOT NULL,
          |
          |    nm_value REAL,
          |
          |    thickness_mode TEXT NOT NULL DEFAULT 'Weight',
          |
          |    fiber TEXT NOT NULL,
          |
          |    price REAL,
          |
          |    total_grams REAL,
          |
          |    remaining_grams REAL,
          |
          |    gauge_stitches REAL,
          |
          |    gauge_rows REAL,
          |
          |    gauge_needle_mm REAL,
          |
          |    barcode TEXT,
          |
          |    image_paths TEXT NOT NULL DEFAULT '[]',
          |
          |    color_card_image_path TEXT,
          |
          |    notes TEXT,
          |
          |    for_sale INTEGER NOT NULL DEFAULT 0,
          |
          |    sold INTEGER NOT NULL DEFAULT 0,
          |
          |    liked INTEGER NOT NULL DEFAULT 0,
          |
          |    purchase_channel TEXT,
          |
          |    storage_location TEXT,
          |
          |    purchased_at INTEGER,
          |
          |    yarn_form TEXT,
          |
          |    is_draft INTEGER NOT NULL DEFAULT 0,
          |
          |    created_at INTEGER NOT NULL,
          |
          |    updated_at INTEGER NOT NULL
          |
          |)
          """.trimMargin(), 0)
      // Serves filtering by kind with rows already in sort_order order.
      driver.execute(null, "CREATE INDEX item_category_kind_idx ON item_category(kind, sort_order)",
          0)
      driver.execute(null,
          "CREATE INDEX item_category_link_item_idx ON item_category_link(item_id)", 0)
      driver.execute(null,
          "CREATE INDEX item_category_link_category_idx ON item_category_link(category_id)", 0)
      // added_at DESC lets the stash be read newest first straight from the index.
      driver.execute(null, "CREATE INDEX knit_stash_added_idx ON knit_stash_item(added_at DESC)", 0)
      driver.execute(null, "CREATE INDEX pattern_season_idx ON pattern(season)", 0)
      driver.execute(null, "CREATE INDEX pattern_difficulty_idx ON pattern(difficulty)", 0)
      driver.execute(null,
          """
          |CREATE INDEX pattern_annotation_pattern_page_idx
          |ON pattern_annotation(pattern_id, page)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX project_status_idx ON project(status)", 0)
      driver.execute(null,
          """
          |CREATE INDEX project_annotation_project_page_idx
          |ON project_annotation(project_id, page)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE INDEX project_timeline_project_idx
          |ON project_timeline_entry(project_id, entry_at DESC)
          """.trimMargin(), 0)
      // Only rows with a non-null barcode enter this unique index. Any number of yarns can lack a
      // barcode, but an insert or update that repeats an existing barcode fails with a constraint
      // error.
      driver.execute(null,
          "CREATE UNIQUE INDEX yarn_barcode_unique ON yarn(barcode) WHERE barcode IS NOT NULL", 0)
      driver.execute(null, "CREATE INDEX yarn_weight_idx ON yarn(weight)", 0)
      driver.execute(null, "CREATE INDEX yarn_color_name_idx ON yarn(color_name)", 0)
      driver.execute(null, "CREATE INDEX yarn_fiber_idx ON yarn(fiber)", 0)
      driver.execute(null, "CREATE INDEX yarn_brand_idx ON yarn(brand)", 0)
      return QueryResult.Unit
    }

    // Ignores oldVersion, newVersion and callbacks and returns QueryResult.Unit at once, so no
    // schema change runs.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      return QueryResult.Unit
    }
  }
}
