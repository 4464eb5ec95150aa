/*
 * Reads and writes categories in item_category and their links to items in item_category_link
 * through one SqlDriver. Each select method wraps its SQL in a private inner Query subclass that
 * runs only when the query is executed and registers listeners on the tables it reads. Each write
 * method runs its statement, then calls notifyQueries with the table it changed, so live queries
 * over that table re-run. Mappers receive columns by cursor index in SELECT order, and the
 * overloads without a mapper build Item_category, Item_category_link or MaxSortOrder rows.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CategoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 4 must match the column order in SelectByKindQuery's SELECT. The !! means
   * a NULL in any column throws NullPointerException while the row is being mapped.
   */
  public fun <T : Any> selectByKind(kind: String, mapper: (
    id: String,
    name: String,
    kind: String,
    sort_order: Long,
    created_at: Long,
  ) -> T): Query<T> = SelectByKindQuery(kind) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * The lambda names its third value kind_ so it does not shadow the kind argument that is bound
   * into the query.
   */
  public fun selectByKind(kind: String): Query<Item_category> = selectByKind(kind) { id, name,
      kind_, sort_order, created_at ->
    Item_category(
      id,
      name,
      kind_,
      sort_order,
      created_at
    )
  }

  /**
   * Uses the same five-column cursor layout as selectByKind, so a column change in one SELECT has
   * to be repeated in the other and in both mappers.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    kind: String,
    sort_order: Long,
    created_at: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectById(id: String): Query<Item_category> = selectById(id) { id_, name, kind,
      sort_order, created_at ->
    Item_category(
      id_,
      name,
      kind,
      sort_order,
      created_at
    )
  }

  /**
   * Because of the inner join, a link is returned only when its category row exists and has the
   * given kind. Links pointing at a missing category are left out.
   */
  public fun <T : Any> selectLinksByKind(kind: String, mapper: (category_id: String, item_id:
      String) -> T): Query<T> = SelectLinksByKindQuery(kind) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectLinksByKind(kind: String): Query<Item_category_link> = selectLinksByKind(kind) {
      category_id, item_id ->
    Item_category_link(
      category_id,
      item_id
    )
  }

  /**
   * Each row is a bare category id read from column 0. The query refreshes only when
   * item_category_link is notified.
   */
  public fun selectCategoryIdsForItem(item_id: String): Query<String> =
      SelectCategoryIdsForItemQuery(item_id) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectItemIdsForCategory(category_id: String): Query<String> =
      SelectItemIdsForCategoryQuery(category_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Column 0 is read without !! because MAX over zero rows yields NULL. For a kind with no
   * categories the mapper gets null, not 0, so a caller computing the next sort_order has to
   * handle that case.
   */
  public fun <T : Any> maxSortOrder(kind: String, mapper: (max: Long?) -> T): Query<T> =
      MaxSortOrderQuery(kind) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * The lambda parameter is named MAX and passed straight through as the single field of
   * MaxSortOrder.
   */
  public fun maxSortOrder(kind: String): Query<MaxSortOrder> = maxSortOrder(kind) { MAX ->
    MaxSortOrder(
      MAX
    )
  }

  public fun insertCategory(
    id: String,
    name: String,
    kind: String,
    sort_order: Long,
    created_at: Long,
  ) {
    // The same number is given to execute and to notifyQueries, so the statement and its
    // notification share one identifier. The five binds follow the placeholder order of the VALUES
    // list.
    driver.execute(1_578_547_379, """
        |INSERT INTO item_category(id, name, kind, sort_order, created_at)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, kind)
          bindLong(3, sort_order)
          bindLong(4, created_at)
        }
    // Without this call, live queries listening on item_category would keep showing stale rows
    // after an insert.
    notifyQueries(1_578_547_379) { emit ->
      emit("item_category")
    }
  }

  public fun updateCategoryName(name: String, id: String) {
    driver.execute(-1_858_538_514, """UPDATE item_category SET name = ? WHERE id = ?""", 2) {
          bindString(0, name)
          bindString(1, id)
        }
    notifyQueries(-1_858_538_514) { emit ->
      emit("item_category")
    }
  }

  public fun deleteCategory(id: String) {
    // This statement touches only item_category, and only that table's listeners are notified.
    // Removing the category's rows in item_category_link is done separately through
    // unlinkAllForCategory.
    driver.execute(-1_797_559_899, """DELETE FROM item_category WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1_797_559_899) { emit ->
      emit("item_category")
    }
  }

  public fun link(category_id: String, item_id: String) {
    // INSERT OR IGNORE makes SQLite skip a row that hits a constraint conflict instead of raising
    // an error. Calling link twice with the same pair therefore does not throw.
    driver.execute(1_545_580_758, """
        |INSERT OR IGNORE INTO item_category_link(category_id, item_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, category_id)
          bindString(1, item_id)
        }
    // The notification fires even when the insert was ignored, so listeners may re-run without any
    // change in the data.
    notifyQueries(1_545_580_758) { emit ->
      emit("item_category_link")
    }
  }

  public fun unlink(category_id: String, item_id: String) {
    // Removes only the exact category and item pair. If the pair is absent, nothing is deleted,
    // but listeners are still notified.
    driver.execute(-493_354_001, """
        |DELETE FROM item_category_link
        |WHERE category_id = ? AND item_id = ?
        """.trimMargin(), 2) {
          bindString(0, category_id)
          bindString(1, item_id)
        }
    notifyQueries(-493_354_001) { emit ->
      emit("item_category_link")
    }
  }

  /**
   * Clears every category link of one item, for example before its links are rewritten by repeated
   * link calls.
   */
  public fun unlinkAllForItem(item_id: String) {
    driver.execute(-713_152_534, """DELETE FROM item_category_link WHERE item_id = ?""", 1) {
          bindString(0, item_id)
        }
    notifyQueries(-713_152_534) { emit ->
      emit("item_category_link")
    }
  }

  public fun unlinkAllForCategory(category_id: String) {
    // Deletes every link of one category while leaving the category row itself in place.
    driver.execute(-705_747_371, """DELETE FROM item_category_link WHERE category_id = ?""", 1) {
          bindString(0, category_id)
        }
    notifyQueries(-705_747_371) { emit ->
      emit("item_category_link")
    }
  }

  /**
   * Declared inner so it can reach the outer driver. The kind argument is captured at
   * construction, so re-executions after notifications always filter by the same kind.
   */
  private inner class SelectByKindQuery<out T : Any>(
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on item_category means any insert, rename or delete in this class re-runs the
     * query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("item_category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("item_category", listener = listener)
    }

    /**
     * Ordering by created_at after sort_order gives rows with equal sort_order a stable order. For
     * example, two categories both at sort_order 3 are listed in creation order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-426_536_573, """
    |SELECT item_category.id, item_category.name, item_category.kind, item_category.sort_order, item_category.created_at
    |FROM item_category
    |WHERE kind = ?
    |ORDER BY sort_order ASC, created_at ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, kind)
    }

    override fun toString(): String = "Category.sq:selectByKind"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("item_category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("item_category", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(155_980_490, """
    |SELECT item_category.id, item_category.name, item_category.kind, item_category.sort_order, item_category.created_at
    |FROM item_category
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Category.sq:selectById"
  }

  private inner class SelectLinksByKindQuery<out T : Any>(
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The join makes the result depend on both tables, so a change to either one, such as deleting
     * a category, notifies this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("item_category_link", "item_category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("item_category_link", "item_category", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(38_176_684, """
    |SELECT l.category_id, l.item_id
    |FROM item_category_link l
    |INNER JOIN item_category c ON c.id = l.category_id
    |WHERE c.kind = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, kind)
    }

    override fun toString(): String = "Category.sq:selectLinksByKind"
  }

  private inner class SelectCategoryIdsForItemQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("item_category_link", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("item_category_link", listener = listener)
    }

    /**
     * The item_id bound at position 0 is the constructor value, so every re-execution returns the
     * links of the same item.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(734_169_658, """
    |SELECT category_id
    |FROM item_category_link
    |WHERE item_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, item_id)
    }

    override fun toString(): String = "Category.sq:selectCategoryIdsForItem"
  }

  private inner class SelectItemIdsForCategoryQuery<out T : Any>(
    public val category_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("item_category_link", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("item_category_link", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_110_844_422, """
    |SELECT item_id
    |FROM item_category_link
    |WHERE category_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, category_id)
    }

    override fun toString(): String = "Category.sq:selectItemIdsForCategory"
  }

  private inner class MaxSortOrderQuery<out T : Any>(
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("item_category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("item_category", listener = listener)
    }

    /**
     * The value is recomputed from current rows on each execution, so a newly inserted category of
     * this kind raises it after the item_category notification.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(860_759_080, """
    |SELECT MAX(sort_order)
    |FROM item_category
    |WHERE kind = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, kind)
    }

    override fun toString(): String = "Category.sq:maxSortOrder"
  }
}
