/*
 * Reads, writes and deletes rows of the SQLite table body_measurement, which holds a name, a
 * template_id, seventeen optional body measurements and an updated_at number. Each read builds a
 * SQLDelight Query whose cursor mapper turns the twenty selected columns, in SELECT order, into a
 * caller-supplied object, with a second overload producing Body_measurement directly. Writes go
 * through the shared SqlDriver and then call notifyQueries for body_measurement, so any Query
 * listening on that table is told to re-run. All reads register on that same table name, which is
 * what links them to the writes.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the transaction support and the notifyQueries call used
 * by the write methods; driver is the single connection every query and statement here goes
 * through.
 */
public class BodyMeasurementQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * The mapper receives columns by cursor index 0 to 19, matching the SELECT list order, so
     * reordering either one silently shifts values into the wrong parameters. Indexes 0, 1, 2 and
     * 19 use !! and throw if the stored value is NULL, while the measurement columns pass NULL
     * through as null. Rows come newest first: a row with updated_at 200 is mapped before one with
     * updated_at 100.
     */
    public fun <T : Any> selectAll(mapper: (
        id: String,
        name: String,
        template_id: String,
        head_circumference: Double?,
        neck_circumference: Double?,
        bust: Double?,
        waist: Double?,
        hip: Double?,
        back_waist_hip_height: Double?,
        shoulder: Double?,
        back_length: Double?,
        arm_length: Double?,
        armhole_circumference: Double?,
        upper_arm_circumference: Double?,
        elbow_circumference: Double?,
        wrist_circumference: Double?,
        under_bust: Double?,
        bust_separation: Double?,
        waist_to_knee: Double?,
        updated_at: Long,
    ) -> T): Query<T> = Query(-1_032_273_971, arrayOf("body_measurement"), driver, "BodyMeasurement.sq",
            "selectAll",
            "SELECT body_measurement.id, body_measurement.name, body_measurement.template_id, body_measurement.head_circumference, body_measurement.neck_circumference, body_measurement.bust, body_measurement.waist, body_measurement.hip, body_measurement.back_waist_hip_height, body_measurement.shoulder, body_measurement.back_length, body_measurement.arm_length, body_measurement.armhole_circumference, body_measurement.upper_arm_circumference, body_measurement.elbow_circumference, body_measurement.wrist_circumference, body_measurement.under_bust, body_measurement.bust_separation, body_measurement.waist_to_knee, body_measurement.updated_at\nFROM body_measurement\nORDER BY updated_at DESC") { cursor ->
            mapper(
              cursor.getString(0)!!,
              cursor.getString(1)!!,
              cursor.getString(2)!!,
              cursor.getDouble(3),
              cursor.getDouble(4),
              cursor.getDouble(5),
              cursor.getDouble(6),
              cursor.getDouble(7),
              cursor.getDouble(8),
              cursor.getDouble(9),
              cursor.getDouble(10),
              cursor.getDouble(11),
              cursor.getDouble(12),
              cursor.getDouble(13),
              cursor.getDouble(14),
              cursor.getDouble(15),
              cursor.getDouble(16),
              cursor.getDouble(17),
              cursor.getDouble(18),
              cursor.getLong(19)!!
            )
          }

    /**
     * Convenience overload that forwards each mapped column unchanged, in the same order, into the
     * Body_measurement constructor.
     */
    public fun selectAll(): Query<Body_measurement> = selectAll { id, name, template_id,
        head_circumference, neck_circumference, bust, waist, hip, back_waist_hip_height,
        shoulder, back_length, arm_length, armhole_circumference, upper_arm_circumference,
        elbow_circumference, wrist_circumference, under_bust, bust_separation, waist_to_knee,
        updated_at ->
      Body_measurement(
        id,
        name,
        template_id,
        head_circumference,
        neck_circumference,
        bust,
        waist,
        hip,
        back_waist_hip_height,
        shoulder,
        back_length,
        arm_length,
        armhole_circumference,
        upper_arm_circumference,
        elbow_circumference,
        wrist_circumference,
        under_bust,
        bust_separation,
        waist_to_knee,
        updated_at
      )
    }

    /**
     * Uses SelectByIdQuery rather than the plain Query constructor because this statement has a
     * bound parameter, and that class binds id each time the query runs. The cursor mapping is
     * identical to selectAll.
     */
    public fun <T : Any> selectById(id: String, mapper: (
        id: String,
        name: String,
        template_id: String,
        head_circumference: Double?,
        neck_circumference: Double?,
        bust: Double?,
        waist: Double?,
        hip: Double?,
        back_waist_hip_height: Double?,
        shoulder: Double?,
        back_length: Double?,
        arm_length: Double?,
        armhole_circumference: Double?,
        upper_arm_circumference: Double?,
        elbow_circumference: Double?,
        wrist_circumference: Double?,
        under_bust: Double?,
        bust_separation: Double?,
        waist_to_knee: Double?,
        updated_at: Long,
    ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getDouble(3),
        cursor.getDouble(4),
        cursor.getDouble(5),
        cursor.getDouble(6),
        cursor.getDouble(7),
        cursor.getDouble(8),
        cursor.getDouble(9),
        cursor.getDouble(10),
        cursor.getDouble(11),
        cursor.getDouble(12),
        cursor.getDouble(13),
        cursor.getDouble(14),
        cursor.getDouble(15),
        cursor.getDouble(16),
        cursor.getDouble(17),
        cursor.getDouble(18),
        cursor.getLong(19)!!
      )
    }

    /**
     * The lambda names its first column id_ so it does not shadow the id argument, which is what
     * gets passed to the query.
     */
    public fun selectById(id: String): Query<Body_measurement> = selectById(id) { id_,
        name, template_id, head_circumference, neck_circumference, bust, waist, hip,
        back_waist_hip_height, shoulder, back_length, arm_length, armhole_circumference,
        upper_arm_circumference, elbow_circumference, wrist_circumference, under_bust,
        bust_separation, waist_to_knee, updated_at ->
      Body_measurement(
        id_,
        name,
        template_id,
        head_circumference,
        neck_circumference,
        bust,
        waist,
        hip,
        back_waist_hip_height,
        shoulder,
        back_length,
        arm_length,
        armhole_circumference,
        upper_arm_circumference,
        elbow_circumference,
        wrist_circumference,
        under_bust,
        bust_separation,
        waist_to_knee,
        updated_at
      )
    }

    /**
     * Looks up the fixed id 'default' written into the SQL, so the result has zero or one row; on
     * an empty table it returns no row rather than failing.
     */
    public fun <T : Any> selectProfile(mapper: (
        id: String,
        name: String,
        template_id: String,
        head_circumference: Double?,
        neck_circumference: Double?,
        bust: Double?,
        waist: Double?,
        hip: Double?,
        back_waist_hip_height: Double?,
        shoulder: Double?,
        back_length: Double?,
        arm_length: Double?,
        armhole_circumference: Double?,
        upper_arm_circumference: Double?,
        elbow_circumference: Double?,
        wrist_circumference: Double?,
        under_bust: Double?,
        bust_separation: Double?,
        waist_to_knee: Double?,
        updated_at: Long,
    ) -> T): Query<T> = Query(2_036_259_285, arrayOf("body_measurement"), driver, "BodyMeasurement.sq",
            "selectProfile",
            "SELECT body_measurement.id, body_measurement.name, body_measurement.template_id, body_measurement.head_circumference, body_measurement.neck_circumference, body_measurement.bust, body_measurement.waist, body_measurement.hip, body_measurement.back_waist_hip_height, body_measurement.shoulder, body_measurement.back_length, body_measurement.arm_length, body_measurement.armhole_circumference, body_measurement.upper_arm_circumference, body_measurement.elbow_circumference, body_measurement.wrist_circumference, body_measurement.under_bust, body_measurement.bust_separation, body_measurement.waist_to_knee, body_measurement.updated_at\nFROM body_measurement\nWHERE id = 'default'\nLIMIT 1") { cursor ->
            mapper(
              cursor.getString(0)!!,
              cursor.getString(1)!!,
              cursor.getString(2)!!,
              cursor.getDouble(3),
              cursor.getDouble(4),
              cursor.getDouble(5),
              cursor.getDouble(6),
              cursor.getDouble(7),
              cursor.getDouble(8),
              cursor.getDouble(9),
              cursor.getDouble(10),
              cursor.getDouble(11),
              cursor.getDouble(12),
              cursor.getDouble(13),
              cursor.getDouble(14),
              cursor.getDouble(15),
              cursor.getDouble(16),
              cursor.getDouble(17),
              cursor.getDouble(18),
              cursor.getLong(19)!!
            )
          }

    /**
     * Same forwarding into Body_measurement as the other convenience overloads.
     */
    public fun selectProfile(): Query<Body_measurement> = selectProfile { id, name, template_id,
        head_circumference, neck_circumference, bust, waist, hip, back_waist_hip_height,
        shoulder, back_length, arm_length, armhole_circumference, upper_arm_circumference,
        elbow_circumference, wrist_circumference, under_bust, bust_separation, waist_to_knee,
        updated_at ->
      Body_measurement(
        id,
        name,
        template_id,
        head_circumference,
        neck_circumference,
        bust,
        waist,
        hip,
        back_waist_hip_height,
        shoulder,
        back_length,
        arm_length,
        armhole_circumference,
        upper_arm_circumference,
        elbow_circumference,
        wrist_circumference,
        under_bust,
        bust_separation,
        waist_to_knee,
        updated_at
      )
    }

    /**
     * Writes whatever id it is given, not only 'default'. Under SQLite's INSERT OR REPLACE, an
     * existing row that clashes on a uniqueness constraint is deleted and the new row inserted, so
     * every column is overwritten and a null measurement argument stores NULL instead of keeping
     * the old value.
     */
    public fun upsertProfile(
      id: String,
      name: String,
      template_id: String,
      head_circumference: Double?,
      neck_circumference: Double?,
      bust: Double?,
      waist: Double?,
      hip: Double?,
      back_waist_hip_height: Double?,
      shoulder: Double?,
      back_length: Double?,
      arm_length: Double?,
      armhole_circumference: Double?,
      upper_arm_circumference: Double?,
      elbow_circumference: Double?,
      wrist_circumference: Double?,
      under_bust: Double?,
      bust_separation: Double?,
      waist_to_knee: Double?,
      updated_at: Long,
    ) {
      // The final 20 is the number of bound parameters and must equal the count of ? placeholders;
      // trimMargin removes the leading | markers before the SQL reaches the driver.
      driver.execute(1_833_592_386,
          """
          |INSERT OR REPLACE INTO body_measurement(
          |    id,
          |    name,
          |    template_id,
          |    head_circumference,
          |    neck_circumference,
          |    bust,
          |    waist,
          |    hip,
          |    back_waist_hip_height,
          |    shoulder,
          |    back_length,
          |    arm_length,
          |    armhole_circumference,
          |    upper_arm_circumference,
          |    elbow_circumference,
          |    wrist_circumference,
          |    under_bust,
          |    bust_separation,
          |    waist_to_knee,
          |    updated_at
          |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
          """.trimMargin(), 20) {
            // Bind indexes are zero-based and must follow the column list order in the INSERT, so
            // index 0 is id and index 19 is updated_at.
            bindString(0, id)
            bindString(1, name)
            bindString(2, template_id)
            // Passing null to bindDouble stores SQL NULL, which the readers later return as a null
            // Double.
            bindDouble(3, head_circumference)
            bindDouble(4, neck_circumference)
            bindDouble(5, bust)
            bindDouble(6, waist)
            bindDouble(7, hip)
            bindDouble(8, back_waist_hip_height)
            bindDouble(9, shoulder)
            bindDouble(10, back_length)
            bindDouble(11, arm_length)
            bindDouble(12, armhole_circumference)
            bindDouble(13, upper_arm_circumference)
            bindDouble(14, elbow_circumference)
            bindDouble(15, wrist_circumference)
            bindDouble(16, under_bust)
            bindDouble(17, bust_separation)
            bindDouble(18, waist_to_knee)
            bindLong(19, updated_at)
          }
      // Runs after the statement so that queries listening on body_measurement re-execute and see
      // the new row; it uses the same identifier as the execute call above.
      notifyQueries(1_833_592_386) { emit ->
        emit("body_measurement")
      }
    }

    /**
     * Deleting an id that has no row changes nothing and raises no error, but listeners are still
     * notified below.
     */
    public fun deleteById(id: String) {
      driver.execute(1_484_864_597, """
          |DELETE FROM body_measurement
          |WHERE id = ?
          """.trimMargin(), 1) {
            bindString(0, id)
          }
      // Without this call, live results from selectAll, selectById or selectProfile would keep
      // showing the deleted row until re-run some other way.
      notifyQueries(1_484_864_597) { emit ->
        emit("body_measurement")
      }
    }

    /**
     * A Query subclass that keeps the id argument so execute can bind it on every run, including
     * re-runs caused by notifications.
     */
    private inner class SelectByIdQuery<out T : Any>(
      public val id: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Listens on the whole table, not on this id, so a write to any row in body_measurement
       * re-runs this query.
       */
      override fun addListener(listener: Listener) {
        driver.addListener("body_measurement", listener = listener)
      }

      /**
       * Must be given the same listener that was added, or the driver keeps notifying it.
       */
      override fun removeListener(listener: Listener) {
        driver.removeListener("body_measurement", listener = listener)
      }

      /**
       * Binds id as the single parameter and limits the result to one row, so a missing id
       * produces an empty result and the mapper is never called.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-1_935_680_730,
          """
          |SELECT body_measurement.id, body_measurement.name, body_measurement.template_id, body_measurement.head_circumference, body_measurement.neck_circumference, body_measurement.bust, body_measurement.waist, body_measurement.hip, body_measurement.back_waist_hip_height, body_measurement.shoulder, body_measurement.back_length, body_measurement.arm_length, body_measurement.armhole_circumference, body_measurement.upper_arm_circumference, body_measurement.elbow_circumference, body_measurement.wrist_circumference, body_measurement.under_bust, body_measurement.bust_separation, body_measurement.waist_to_knee, body_measurement.updated_at
          |FROM body_measurement
          |WHERE id = ?
          |LIMIT 1
          """.trimMargin(), mapper, 1) {
            bindString(0, id)
          }

      /**
       * Label for logging and debugging, naming the source file and query as passed to the other
       * queries in this class.
       */
      override fun toString(): String = "BodyMeasurement.sq:selectById"
    }
  }
