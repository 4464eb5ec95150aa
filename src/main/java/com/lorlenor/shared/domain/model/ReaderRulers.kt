package com.lorlenor.shared.domain.model

/**
 * Ruler ids are fixed strings, so repeated calls always yield identical ids.
 */
object ReaderRulers {

    /**
     * Orientation is a plain string; these two values are the only ones produced here.
     */
    const val ORIENT_H = "H"
    const val ORIENT_V = "V"

    /** One horizontal + one vertical ruler, both at 0.5 (center). */
    fun defaultPair(): List<ReaderRuler> = listOf(
        ReaderRuler("h-default", ORIENT_H, 0.5f),
        ReaderRuler("v-default", ORIENT_V, 0.5f),
    )

    /** Convert legacy normalized horizontal / vertical positions into a pair of rulers, clamped to 0..1. */
    fun fromLegacy(hNorm: Float, vNorm: Float): List<ReaderRuler> = listOf(
        ReaderRuler("h-legacy", ORIENT_H, hNorm.coerceIn(0f, 1f)),
        ReaderRuler("v-legacy", ORIENT_V, vNorm.coerceIn(0f, 1f)),
    )
}
