/*
 * Query result row giving a yarn_id and its nullable used_grams value.
 */
package com.lorlenor.shared.data.db

public data class SelectYarnLinks(
  public val yarn_id: String,
  public val used_grams: Double?,
)
