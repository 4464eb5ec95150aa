/*
 * Reads, writes and deletes rows of a key/value meta table through a SqlDriver. Each write
 * notifies listeners registered on the "meta" table. SelectMetaQuery registers its listeners under
 * that same name, so a query being observed runs again after upsertMeta or deleteMeta.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MetaQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, key at 0 and value at 1, matching the SELECT order; the !!
   * throws if either column comes back null.
   */
  public fun <T : Any> selectMeta(key: String, mapper: (key: String, value_: String) -> T):
      Query<T> = SelectMetaQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectMeta(key: String): Query<Meta> = selectMeta(key) { key_, value_ ->
    Meta(
      key_,
      value_
    )
  }

  public fun upsertMeta(key: String, value_: String) {
    driver.execute(-530810761, """
        |INSERT OR REPLACE INTO meta(key, value)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          // Placeholders are bound from index 0, key then value, and the 2 passed above is the
          // number of parameters.
          bindString(0, key)
          bindString(1, value_)
        }
    notifyQueries(-530810761) { emit ->
      emit("meta")
    }
  }

  public fun deleteMeta(key: String) {
    driver.execute(1945716467, """
        |DELETE FROM meta
        |WHERE key = ?
        """.trimMargin(), 1) {
          bindString(0, key)
        }
    notifyQueries(1945716467) { emit ->
      emit("meta")
    }
  }

  /**
   * Holds the key, so each time it runs again it binds the same value; toString gives a fixed
   * label for the query.
   */
  private inner class SelectMetaQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("meta", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("meta", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1474828860, """
        |SELECT meta.key, meta.value
        |FROM meta
        |WHERE key = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, key)
    }

    public override fun toString(): String = "Meta.sq:selectMeta"
  }
}
