/*
 * Runs SQL against the knit_stash_item table through a SqlDriver. The read methods return lazy
 * Query objects that run their SQL only when executed, with rows ordered newest added_at first.
 * insert and deleteByPatternId run immediately and then call notifyQueries for "knit_stash_item".
 * That call is what makes listeners on the read queries re-run. contains relies on a private Query
 * subclass that binds the pattern id and registers listeners on the same table.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class KnitStashQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so 0 is pattern_id and 1 is added_at, and both are asserted
   * non-null; the mapper lets callers build any type.
   */
  public fun <T : Any> selectAll(mapper: (pattern_id: String, added_at: Long) -> T): Query<T> =
      Query(1_625_901_664, arrayOf("knit_stash_item"), driver, "KnitStash.sq", "selectAll",
      """
  |SELECT knit_stash_item.pattern_id, knit_stash_item.added_at
  |FROM knit_stash_item
  |ORDER BY added_at DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectAll(): Query<Knit_stash_item> = selectAll { pattern_id, added_at ->
    Knit_stash_item(
      pattern_id,
      added_at
    )
  }

  public fun selectPatternIds(): Query<String> = Query(1_575_777_129, arrayOf("knit_stash_item"),
      driver, "KnitStash.sq", "selectPatternIds", """
  |SELECT pattern_id
  |FROM knit_stash_item
  |ORDER BY added_at DESC
  """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Yields COUNT(*), so 0 means the pattern id is absent and anything above 0 means it is stored.
   */
  public fun contains(pattern_id: String): Query<Long> = ContainsQuery(pattern_id) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(pattern_id: String, added_at: Long) {
    // OR REPLACE makes a key conflict overwrite the old row instead of failing, so re-adding
    // refreshes added_at.
    driver.execute(489_556_286, """
        |INSERT OR REPLACE INTO knit_stash_item(pattern_id, added_at)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          // Bind indexes are 0-based and follow the placeholder order; the count 2 passed above
          // must match.
          bindString(0, pattern_id)
          bindLong(1, added_at)
        }
    // Runs after the write so listening queries re-read the changed table.
    notifyQueries(489_556_286) { emit ->
      emit("knit_stash_item")
    }
  }

  public fun deleteByPatternId(pattern_id: String) {
    driver.execute(1_484_698_596, """
    |DELETE FROM knit_stash_item
    |WHERE pattern_id = ?
    """.trimMargin(), 1) {
          bindString(0, pattern_id)
        }
    // Notifies even when no row matched the id.
    notifyQueries(1_484_698_596) { emit ->
      emit("knit_stash_item")
    }
  }

  /**
   * Holds the bound pattern_id so every execution rebinds the same value.
   */
  private inner class ContainsQuery<out T : Any>(
    public val pattern_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening by table name ties this query to the notifications sent by insert and
     * deleteByPatternId.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("knit_stash_item", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("knit_stash_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_202_925_412, """
    |SELECT COUNT(*)
    |FROM knit_stash_item
    |WHERE pattern_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, pattern_id)
    }

    override fun toString(): String = "KnitStash.sq:contains"
  }
}
