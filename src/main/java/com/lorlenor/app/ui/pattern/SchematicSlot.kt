/*
 * Internal enum listing five schematic slots, usable only within this module.
 */
package com.lorlenor.app.ui.pattern

internal enum class SchematicSlot {
    Bust,
    Length,
    Sleeve,
    Shoulder,
    Hem,
}
