/*
 * Row shape for the meta table's key and value columns, both non-null strings.
 */
package com.lorlenor.shared.data.db

public data class Meta(
    public val `key`: String,
    public val value_: String,
)
