/*
 * Serializable match record: page, matched text, optional context, empty by default.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

@Serializable
data class SizeHighlightHit(
    val pageIndex: Int,
    val text: String,
    val context: String = "",
)
