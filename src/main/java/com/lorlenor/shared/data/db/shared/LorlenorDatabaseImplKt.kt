/*
 * Gives code that holds LorlenorDatabase::class the schema and a factory, both backed by the
 * internal implementation.
 */
package com.lorlenor.shared.data.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.lorlenor.shared.data.db.LorlenorDatabase

import kotlin.reflect.KClass

/**
 * Lets callers write LorlenorDatabase::class.schema without naming the internal implementation
 * class.
 */
internal val KClass<LorlenorDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = LorlenorDatabaseImpl.Schema

/**
 * Builds a new instance on each call.
 */
internal fun KClass<LorlenorDatabase>.newInstance(driver: SqlDriver): LorlenorDatabase =
    LorlenorDatabaseImpl(driver)
