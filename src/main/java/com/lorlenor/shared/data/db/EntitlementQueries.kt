/*
 * Runs SQLDelight statements against the entitlement table, always for the row with id 'local'.
 * selectLocal maps at most one row, through a caller's mapper or into Entitlement. upsertLocal
 * writes that row and then notifies 'entitlement' listeners, so live selectLocal queries run
 * again.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes the single entitlement row (id = 'local').
 */
public class EntitlementQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 and 1 are non-null and forced with !!. product_id, purchase_token and unlocked_at
   * can come back null.
   */
  public fun <T : Any> selectLocal(mapper: (
    id: String,
    is_pro: Long,
    product_id: String?,
    purchase_token: String?,
    unlocked_at: Long?,
  ) -> T): Query<T> = Query(-706_612_796, arrayOf("entitlement"), driver, "Entitlement.sq",
      "selectLocal", """
  |SELECT entitlement.id, entitlement.is_pro, entitlement.product_id, entitlement.purchase_token, entitlement.unlocked_at
  |FROM entitlement
  |WHERE id = 'local'
  |LIMIT 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)
    )
  }

  public fun selectLocal(): Query<Entitlement> = selectLocal { id, is_pro, product_id,
      purchase_token, unlocked_at ->
    Entitlement(
      id,
      is_pro,
      product_id,
      purchase_token,
      unlocked_at
    )
  }

  public fun upsertLocal(
    is_pro: Long,
    product_id: String?,
    purchase_token: String?,
    unlocked_at: Long?,
  ) {
    // INSERT OR REPLACE creates the row on the first call and overwrites every column on later
    // calls, so passing null clears a stored field.
    driver.execute(-1_506_822_799,
        """INSERT OR REPLACE INTO entitlement(
    |    id, is_pro, product_id, purchase_token, unlocked_at
    |) VALUES ('local', ?, ?, ?, ?)""".trimMargin(), 4) {
          bindLong(0, is_pro)
          bindString(1, product_id)
          bindString(2, purchase_token)
          bindLong(3, unlocked_at)
        }
    notifyQueries(-1_506_822_799) { emit ->
      emit("entitlement")
    }
  }
}
