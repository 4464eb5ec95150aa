/*
 * Serializable ruler settings for one page: whether rulers show, which rulers, and content
 * rotation, defaulting to off, none and zero.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ReaderRulerPageState(
    val pageIndex: Int,
    val rulerEnabled: Boolean = false,
    val rulers: List<ReaderRuler> = emptyList(),
    /** Page content rotation in degrees. */
    val rotationDegrees: Int = 0,
)
