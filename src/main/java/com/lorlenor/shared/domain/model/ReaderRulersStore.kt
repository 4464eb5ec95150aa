/*
 * Serializable root holding every page's ruler state, stamped with version 2 by default.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ReaderRulersStore(
    val version: Int = 2,
    val pages: List<ReaderRulerPageState> = emptyList(),
)
