/*
 * Wraps one nullable Long named MAX as a single-column result row.
 */
package com.lorlenor.shared.data.db

public data class MaxSortOrder(
    public val MAX: Long?,
)
