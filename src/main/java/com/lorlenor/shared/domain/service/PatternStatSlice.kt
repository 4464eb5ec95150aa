/*
 * Pairs a text label with an integer count, forming one statistics slice.
 */
package com.lorlenor.shared.domain.service

data class PatternStatSlice(
    val label: String,
    val count: Int,
)
