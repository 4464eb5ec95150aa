/*
 * Serializable record that ties a marker number to an ARGB color, with optional text lines and an
 * optional image path.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MotifColorworkSlot(
    val markerNo: Int,
    val argb: Int,
    val label: String = "",
    val subtitle: String = "",
    val titleLine: String = "",
    val imagePath: String? = null
)
