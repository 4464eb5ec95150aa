/*
 * Holds a schematic's knitting details; every field defaults to empty text, and the method
 * defaults to null.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.KnittingMethod

data class SchematicKnitContext(
    val style: String = "",
    val knittingMethod: KnittingMethod? = null,
    val gaugeText: String = "",
    val stitchTags: String = "",
    val structureNotes: String = "",
)
