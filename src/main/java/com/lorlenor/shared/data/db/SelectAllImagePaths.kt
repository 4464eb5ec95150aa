/*
 * Two-column query result row pairing a project_id with an image_paths string.
 */
package com.lorlenor.shared.data.db

public data class SelectAllImagePaths(
  public val project_id: String,
  public val image_paths: String,
)
