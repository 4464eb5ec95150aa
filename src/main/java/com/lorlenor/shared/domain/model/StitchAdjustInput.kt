/*
 * Carries body size, ease choice, gauge per 10 cm, and optional length and bust-ease overrides.
 */
package com.lorlenor.shared.domain.model

data class StitchAdjustInput(
    val body: BodyMeasurement,
    val easeId: GarmentEaseId,
    val stitchesPer10cm: Double,
    val rowsPer10cm: Double,
    val lengthOverrideCm: Double? = null,
    val bustEaseOverrideCm: Double? = null
)
