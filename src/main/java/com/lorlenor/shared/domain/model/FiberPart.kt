/*
 * One fiber in a blend: a type name with its percentage.
 */
package com.lorlenor.shared.domain.model

data class FiberPart(
    val type: String,
    val percent: Double,
)
