/*
 * Row linking a project_id to a yarn_id, with an optional used_grams weight.
 */
package com.lorlenor.shared.data.db

public data class Project_yarn(
  public val project_id: String,
  public val yarn_id: String,
  public val used_grams: Double?,
)
