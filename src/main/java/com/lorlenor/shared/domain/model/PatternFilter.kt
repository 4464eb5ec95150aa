/*
 * Criteria for filtering patterns, one optional value per attribute; each field defaults to null
 * or an empty string.
 */
package com.lorlenor.shared.domain.model

data class PatternFilter(
    val season: Season? = null,
    val difficulty: PatternDifficulty? = null,
    /** null：全部；true：已织过；false：未织过 */
    val knittedBefore: Boolean? = null,
    val style: String = "",
    val designer: String = "",
    val colorTag: String = "",
    val fiberType: String = "",
    val audience: PatternAudience? = null,
)
