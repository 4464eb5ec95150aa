/*
 * Holds one palette colour: its Chinese name, hex code and family number.
 */
package com.lorlenor.shared.domain.model

data class YarnColorSwatch(
    val nameZh: String,
    val hex: String,
    val familyOrder: Int,
)
