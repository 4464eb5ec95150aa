/*
 * Where an imported file was stored, and its display name, possibly null.
 */
package com.lorlenor.shared.platform

data class ImportedFile(
    val absolutePath: String,
    val displayName: String?,
)
