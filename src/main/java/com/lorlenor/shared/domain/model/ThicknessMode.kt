/*
 * Picks weight or Nm thickness mode, and falls back to Weight for null or unrecognized stored
 * values.
 */
package com.lorlenor.shared.domain.model

enum class ThicknessMode {
    Weight,
    Nm;

    companion object {
        fun fromStorage(value: String?): ThicknessMode =
            entries.firstOrNull { it.name.equals(value, true) } ?: Weight
    }
}
