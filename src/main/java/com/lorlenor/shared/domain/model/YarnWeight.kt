/*
 * Enumerates yarn weights and parses stored names back into them.
 */
package com.lorlenor.shared.domain.model

enum class YarnWeight {
    Lace,
    Fingering,
    Sport,
    DK,
    Worsted,
    Aran,
    Bulky,
    SuperBulky,
    Other;

    companion object {
        fun fromStorage(value: String): YarnWeight {
            // Names match case-insensitively, so "dk" gives DK; unknown or empty text gives Other.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Other
        }
    }
}
