/*
 * Maps the `yarn` table to Kotlin. Three reads return Query objects. Each read turns every cursor
 * row into a Yarn, or into any type the caller builds through a 29-argument mapper. Three writes
 * run INSERT, UPDATE and DELETE through the shared SqlDriver. The reads register listeners on the
 * "yarn" table key, and every write ends with notifyQueries emitting "yarn", so live queries
 * re-run after a change. Column positions 0 to 28 in the SELECT lists must line up with the mapper
 * argument order and with the bind indices in the writes.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * SQLDelight 自动生成。
 * `selectAll` 使用「草稿优先 + 更新时间倒序」。
 *
 * [selectByBarcode] 按条形码取一条记录（条形码为 null 时以 IS 匹配）。
 */
public class YarnQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Fixes T to Yarn by passing a lambda that forwards all 29 values in column order. The lambda
   * uses camelCase names while the mapper uses column names, so position, not name, decides which
   * value lands in which Yarn field.
   */
  public fun selectAll(): Query<Yarn> = selectAll { id, name, brand, colorName, colorHex, weight, nmValue, thicknessMode, fiber, price, totalGrams, remainingGrams, gaugeStitches, gaugeRows, gaugeNeedleMm, barcode, imagePaths, colorCardImagePath, notes, forSale, sold, liked, purchaseChannel, storageLocation, purchasedAt, yarnForm, isDraft, createdAt, updatedAt ->
    Yarn(
      id,
      name,
      brand,
      colorName,
      colorHex,
      weight,
      nmValue,
      thicknessMode,
      fiber,
      price,
      totalGrams,
      remainingGrams,
      gaugeStitches,
      gaugeRows,
      gaugeNeedleMm,
      barcode,
      imagePaths,
      colorCardImagePath,
      notes,
      forSale,
      sold,
      liked,
      purchaseChannel,
      storageLocation,
      purchasedAt,
      yarnForm,
      isDraft,
      createdAt,
      updatedAt,
    )
  }

  /**
   * Rows are read by column index. The 13 columns typed non-null in the mapper are
   * force-unwrapped, so a NULL stored in any of them throws when that row is mapped. Nullable
   * columns pass through as null. Passing "yarn" as the table list makes the query re-run whenever
   * a write emits "yarn". Ordering example: a row with is_draft 1 and updated_at 100 comes before
   * a row with is_draft 0 and updated_at 500. Two rows with the same is_draft come out with 500
   * before 100.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    brand: String?,
    color_name: String,
    color_hex: String?,
    weight: String,
    nm_value: Double?,
    thickness_mode: String,
    fiber: String,
    price: Double?,
    total_grams: Double?,
    remaining_grams: Double?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    gauge_needle_mm: Double?,
    barcode: String?,
    image_paths: String,
    color_card_image_path: String?,
    notes: String?,
    for_sale: Long,
    sold: Long,
    liked: Long,
    purchase_channel: String?,
    storage_location: String?,
    purchased_at: Long?,
    yarn_form: String?,
    is_draft: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(749702947, arrayOf("yarn"), driver, "Yarn.sq", "selectAll", """
  |SELECT yarn.id, yarn.name, yarn.brand, yarn.color_name, yarn.color_hex, yarn.weight, yarn.nm_value, yarn.thickness_mode, yarn.fiber, yarn.price, yarn.total_grams, yarn.remaining_grams, yarn.gauge_stitches, yarn.gauge_rows, yarn.gauge_needle_mm, yarn.barcode, yarn.image_paths, yarn.color_card_image_path, yarn.notes, yarn.for_sale, yarn.sold, yarn.liked, yarn.purchase_channel, yarn.storage_location, yarn.purchased_at, yarn.yarn_form, yarn.is_draft, yarn.created_at, yarn.updated_at
  |
  |FROM yarn
  |
  |ORDER BY is_draft DESC, updated_at DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getDouble(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getDouble(12),
      cursor.getDouble(13),
      cursor.getDouble(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23),
      cursor.getLong(24),
      cursor.getString(25),
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getLong(28)!!
    )
  }

  /**
   * The row's own id arrives as id_ so it does not shadow the id argument. The two values are
   * equal only because the WHERE clause filters on that id.
   */
  public fun selectById(id: String): Query<Yarn> = selectById(id) { id_, name, brand, colorName,
      colorHex, weight, nmValue, thicknessMode, fiber, price, totalGrams, remainingGrams,
      gaugeStitches, gaugeRows, gaugeNeedleMm, barcode, imagePaths, colorCardImagePath, notes,
      forSale, sold, liked, purchaseChannel, storageLocation, purchasedAt, yarnForm, isDraft,
      createdAt, updatedAt ->
    Yarn(
      id_,
      name,
      brand,
      colorName,
      colorHex,
      weight,
      nmValue,
      thicknessMode,
      fiber,
      price,
      totalGrams,
      remainingGrams,
      gaugeStitches,
      gaugeRows,
      gaugeNeedleMm,
      barcode,
      imagePaths,
      colorCardImagePath,
      notes,
      forSale,
      sold,
      liked,
      purchaseChannel,
      storageLocation,
      purchasedAt,
      yarnForm,
      isDraft,
      createdAt,
      updatedAt,
    )
  }

  /**
   * Reads each row the same way as selectAll. SelectByIdQuery is used here instead of the Query
   * factory because the SQL carries a bound parameter. An id with no matching row yields zero
   * rows, not an error.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    brand: String?,
    color_name: String,
    color_hex: String?,
    weight: String,
    nm_value: Double?,
    thickness_mode: String,
    fiber: String,
    price: Double?,
    total_grams: Double?,
    remaining_grams: Double?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    gauge_needle_mm: Double?,
    barcode: String?,
    image_paths: String,
    color_card_image_path: String?,
    notes: String?,
    for_sale: Long,
    sold: Long,
    liked: Long,
    purchase_channel: String?,
    storage_location: String?,
    purchased_at: Long?,
    yarn_form: String?,
    is_draft: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getDouble(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getDouble(12),
      cursor.getDouble(13),
      cursor.getDouble(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23),
      cursor.getLong(24),
      cursor.getString(25),
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getLong(28)!!
    )
  }

  /** 同条形码可有多行；只取其中一条。 */
  public fun selectByBarcode(barcode: String?): Query<Yarn> = selectByBarcode(barcode) { id, name,
      brand, colorName, colorHex, weight, nmValue, thicknessMode, fiber, price, totalGrams,
      remainingGrams, gaugeStitches, gaugeRows, gaugeNeedleMm, barcode_, imagePaths,
      colorCardImagePath, notes, forSale, sold, liked, purchaseChannel, storageLocation,
      purchasedAt, yarnForm, isDraft, createdAt, updatedAt ->
    Yarn(
      id,
      name,
      brand,
      colorName,
      colorHex,
      weight,
      nmValue,
      thicknessMode,
      fiber,
      price,
      totalGrams,
      remainingGrams,
      gaugeStitches,
      gaugeRows,
      gaugeNeedleMm,
      barcode_,
      imagePaths,
      colorCardImagePath,
      notes,
      forSale,
      sold,
      liked,
      purchaseChannel,
      storageLocation,
      purchasedAt,
      yarnForm,
      isDraft,
      createdAt,
      updatedAt,
    )
  }

  /**
   * The barcode is handed unchanged to SelectByBarcodeQuery, which picks the comparison operator
   * from it each time the query executes. The same nullable argument therefore switches between
   * matching rows with no barcode and matching one exact value.
   */
  public fun <T : Any> selectByBarcode(barcode: String?, mapper: (
    id: String,
    name: String,
    brand: String?,
    color_name: String,
    color_hex: String?,
    weight: String,
    nm_value: Double?,
    thickness_mode: String,
    fiber: String,
    price: Double?,
    total_grams: Double?,
    remaining_grams: Double?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    gauge_needle_mm: Double?,
    barcode: String?,
    image_paths: String,
    color_card_image_path: String?,
    notes: String?,
    for_sale: Long,
    sold: Long,
    liked: Long,
    purchase_channel: String?,
    storage_location: String?,
    purchased_at: Long?,
    yarn_form: String?,
    is_draft: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectByBarcodeQuery(barcode) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getDouble(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getDouble(12),
      cursor.getDouble(13),
      cursor.getDouble(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23),
      cursor.getLong(24),
      cursor.getString(25),
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getLong(28)!!
    )
  }

  /**
   * The caller supplies every column, including id, created_at and updated_at; nothing is
   * defaulted here. The 29 placeholders are bound 0 to 28 in the same order as the column list.
   * Adding a column means changing the SQL, the count argument and the bind calls together. If
   * execute throws, notifyQueries is never reached, so listeners are not told of a failed insert.
   */
  public fun insert(
    id: String,
    name: String,
    brand: String?,
    color_name: String,
    color_hex: String?,
    weight: String,
    nm_value: Double?,
    thickness_mode: String,
    fiber: String,
    price: Double?,
    total_grams: Double?,
    remaining_grams: Double?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    gauge_needle_mm: Double?,
    barcode: String?,
    image_paths: String,
    color_card_image_path: String?,
    notes: String?,
    for_sale: Long,
    sold: Long,
    liked: Long,
    purchase_channel: String?,
    storage_location: String?,
    purchased_at: Long?,
    yarn_form: String?,
    is_draft: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The trailing 29 is the parameter count and must equal the number of ? placeholders in the
    // VALUES list.
    driver.execute(-2080591013, """
        |INSERT INTO yarn(
        |
        |    id, name, brand, color_name, color_hex, weight, nm_value, thickness_mode, fiber, price,
        |
        |    total_grams, remaining_grams, gauge_stitches, gauge_rows, gauge_needle_mm,
        |
        |    barcode, image_paths, color_card_image_path, notes, for_sale, sold, liked, purchase_channel,
        |
        |    storage_location, purchased_at, yarn_form, is_draft,
        |
        |    created_at, updated_at
        |
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 29) {
      bindString(0, id)
      bindString(1, name)
      bindString(2, brand)
      bindString(3, color_name)
      bindString(4, color_hex)
      bindString(5, weight)
      bindDouble(6, nm_value)
      bindString(7, thickness_mode)
      bindString(8, fiber)
      bindDouble(9, price)
      bindDouble(10, total_grams)
      bindDouble(11, remaining_grams)
      bindDouble(12, gauge_stitches)
      bindDouble(13, gauge_rows)
      bindDouble(14, gauge_needle_mm)
      bindString(15, barcode)
      bindString(16, image_paths)
      bindString(17, color_card_image_path)
      bindString(18, notes)
      bindLong(19, for_sale)
      bindLong(20, sold)
      bindLong(21, liked)
      bindString(22, purchase_channel)
      bindString(23, storage_location)
      // A null purchased_at binds SQL NULL, and the reads return it as null through getLong(24),
      // which is not force-unwrapped.
      bindLong(24, purchased_at)
      bindString(25, yarn_form)
      bindLong(26, is_draft)
      bindLong(27, created_at)
      bindLong(28, updated_at)
    }
    // Runs only after the statement has executed, and wakes every query listening on "yarn", which
    // covers all three reads. Inside a transaction, TransacterImpl holds the notification until
    // the transaction commits.
    notifyQueries(-2080591013) { emit ->
      emit("yarn")
    }
  }

  /**
   * Overwrites every column except id and created_at. Callers must pass the current values for
   * fields they mean to keep; null for a nullable argument clears that column. id is the last
   * parameter because its placeholder is in the WHERE clause, after the 27 SET placeholders. An id
   * matching no row changes nothing and raises no error, but listeners are still notified.
   */
  public fun update(
    name: String,
    brand: String?,
    color_name: String,
    color_hex: String?,
    weight: String,
    nm_value: Double?,
    thickness_mode: String,
    fiber: String,
    price: Double?,
    total_grams: Double?,
    remaining_grams: Double?,
    gauge_stitches: Double?,
    gauge_rows: Double?,
    gauge_needle_mm: Double?,
    barcode: String?,
    image_paths: String,
    color_card_image_path: String?,
    notes: String?,
    for_sale: Long,
    sold: Long,
    liked: Long,
    purchase_channel: String?,
    storage_location: String?,
    purchased_at: Long?,
    yarn_form: String?,
    is_draft: Long,
    updated_at: Long,
    id: String,
  ) {
    // The count 28 is 27 SET values plus 1 for the WHERE id.
    driver.execute(-1735644821, """
        |UPDATE yarn SET
        |
        |    name = ?,
        |
        |    brand = ?,
        |
        |    color_name = ?,
        |
        |    color_hex = ?,
        |
        |    weight = ?,
        |
        |    nm_value = ?,
        |
        |    thickness_mode = ?,
        |
        |    fiber = ?,
        |
        |    price = ?,
        |
        |    total_grams = ?,
        |
        |    remaining_grams = ?,
        |
        |    gauge_stitches = ?,
        |
        |    gauge_rows = ?,
        |
        |    gauge_needle_mm = ?,
        |
        |    barcode = ?,
        |
        |    image_paths = ?,
        |
        |    color_card_image_path = ?,
        |
        |    notes = ?,
        |
        |    for_sale = ?,
        |
        |    sold = ?,
        |
        |    liked = ?,
        |
        |    purchase_channel = ?,
        |
        |    storage_location = ?,
        |
        |    purchased_at = ?,
        |
        |    yarn_form = ?,
        |
        |    is_draft = ?,
        |
        |    updated_at = ?
        |
        |WHERE id = ?
        """.trimMargin(), 28) {
      bindString(0, name)
      bindString(1, brand)
      bindString(2, color_name)
      bindString(3, color_hex)
      bindString(4, weight)
      bindDouble(5, nm_value)
      bindString(6, thickness_mode)
      bindString(7, fiber)
      bindDouble(8, price)
      bindDouble(9, total_grams)
      bindDouble(10, remaining_grams)
      bindDouble(11, gauge_stitches)
      bindDouble(12, gauge_rows)
      bindDouble(13, gauge_needle_mm)
      bindString(14, barcode)
      bindString(15, image_paths)
      bindString(16, color_card_image_path)
      bindString(17, notes)
      bindLong(18, for_sale)
      bindLong(19, sold)
      bindLong(20, liked)
      bindString(21, purchase_channel)
      bindString(22, storage_location)
      bindLong(23, purchased_at)
      bindString(24, yarn_form)
      bindLong(25, is_draft)
      bindLong(26, updated_at)
      // Index 27 is the WHERE placeholder, so this value selects the row rather than being written
      // to it.
      bindString(27, id)
    }
    notifyQueries(-1735644821) { emit ->
      emit("yarn")
    }
  }

  /**
   * Removes the row whose id matches. A missing id is a no-op, yet notifyQueries still fires and
   * listeners re-query.
   */
  public fun deleteById(id: String) {
    // The 1 is the parameter count for the single id placeholder.
    driver.execute(891574207, """DELETE FROM yarn WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(891574207) { emit ->
      emit("yarn")
    }
  }

  /**
   * Keeps id so that execute can bind it every time the query runs or re-runs after a
   * notification.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the same "yarn" key that every write emits. Any insert, update or delete
     * therefore re-triggers this query, even when a different id was changed.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("yarn", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("yarn", listener = listener)
    }

    /**
     * Receives the row mapper built in selectById and passes it to executeQuery. The 1 is the
     * parameter count for the id placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1765996176, """
    |SELECT yarn.id, yarn.name, yarn.brand, yarn.color_name, yarn.color_hex, yarn.weight, yarn.nm_value, yarn.thickness_mode, yarn.fiber, yarn.price, yarn.total_grams, yarn.remaining_grams, yarn.gauge_stitches, yarn.gauge_rows, yarn.gauge_needle_mm, yarn.barcode, yarn.image_paths, yarn.color_card_image_path, yarn.notes, yarn.for_sale, yarn.sold, yarn.liked, yarn.purchase_channel, yarn.storage_location, yarn.purchased_at, yarn.yarn_form, yarn.is_draft, yarn.created_at, yarn.updated_at
    |
    |FROM yarn
    |
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * This label identifies the query when it is printed or logged.
     */
    override fun toString(): String = "Yarn.sq:selectById"
  }

  /**
   * Listener wiring matches SelectByIdQuery. The stored barcode decides both the SQL text and the
   * bound value.
   */
  private inner class SelectByBarcodeQuery<out T : Any>(
    public val barcode: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("yarn", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("yarn", listener = listener)
    }

    /**
     * The identifier is null because the SQL text differs between the null and non-null forms, so
     * the driver prepares a fresh statement rather than reusing one under a fixed identifier. In
     * SQL, `barcode = NULL` never matches, which is why a null argument switches to IS. A value
     * such as "123" produces `barcode = ?`. No ORDER BY precedes LIMIT 1, so this query does not
     * decide which matching row is returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT yarn.id, yarn.name, yarn.brand, yarn.color_name, yarn.color_hex, yarn.weight, yarn.nm_value, yarn.thickness_mode, yarn.fiber, yarn.price, yarn.total_grams, yarn.remaining_grams, yarn.gauge_stitches, yarn.gauge_rows, yarn.gauge_needle_mm, yarn.barcode, yarn.image_paths, yarn.color_card_image_path, yarn.notes, yarn.for_sale, yarn.sold, yarn.liked, yarn.purchase_channel, yarn.storage_location, yarn.purchased_at, yarn.yarn_form, yarn.is_draft, yarn.created_at, yarn.updated_at
    |
    |FROM yarn
    |
    |WHERE barcode ${ if (barcode == null) "IS" else "=" } ?
    |
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      // Binding null produces `barcode IS NULL`, which matches rows that have no barcode.
      bindString(0, barcode)
    }

    /**
     * This label identifies the query when it is printed or logged.
     */
    override fun toString(): String = "Yarn.sq:selectByBarcode"
  }
}
