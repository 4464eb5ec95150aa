/*
 * Pairs a text label with its integer count as one slice.
 */
package com.lorlenor.shared.domain.service

data class YarnFiberSlice(
    val label: String,
    val count: Int,
)
