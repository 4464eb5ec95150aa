/*
 * Pairs a YarnWeight with text hints and numeric bounds nmLow and nmHigh.
 */
package com.lorlenor.shared.domain.model

data class YarnWeightSpec(
    val weight: YarnWeight,
    val labelZh: String,
    val needleMmHint: String,
    val nmLow: Double,
    val nmHigh: Double,
    val metersPer100gHint: String
)
