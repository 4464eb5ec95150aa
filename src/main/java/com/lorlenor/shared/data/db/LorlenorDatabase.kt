/*
 * Declares the database entry point, a Transacter that exposes one query object per table group.
 * Its companion builds an instance from a SqlDriver through the invoke operator and supplies the
 * schema used to create or migrate the tables.
 */
package com.lorlenor.shared.data.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.lorlenor.shared.data.db.shared.schema
import com.lorlenor.shared.data.db.shared.newInstance

import kotlin.Unit

/**
 * Extending Transacter lets callers group calls on several of the query objects below into one
 * transaction.
 */
public interface LorlenorDatabase : Transacter {
  public val bodyMeasurementQueries: BodyMeasurementQueries

  public val categoryQueries: CategoryQueries

  public val entitlementQueries: EntitlementQueries

  public val knitStashQueries: KnitStashQueries

  public val metaQueries: MetaQueries

  public val patternAnnotationQueries: PatternAnnotationQueries

  public val patternProgressQueries: PatternProgressQueries

  public val patternQueries: PatternQueries

  public val projectAnnotationQueries: ProjectAnnotationQueries

  public val projectQueries: ProjectQueries

  public val projectReaderStateQueries: ProjectReaderStateQueries

  public val projectTimelineQueries: ProjectTimelineQueries

  public val yarnQueries: YarnQueries

  public companion object {
    /**
     * Resolved through schema on every read. It is not stored.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = LorlenorDatabase::class.schema

    /**
     * Allows the call syntax LorlenorDatabase(driver) and hands building the instance, with that
     * driver, to newInstance.
     */
    public operator fun invoke(driver: SqlDriver): LorlenorDatabase =
        LorlenorDatabase::class.newInstance(driver)
  }
}
