/*
 * Parses a stored kind name, ignoring case, and throws IllegalStateException for unknown values.
 */
package com.lorlenor.shared.domain.model

enum class CategoryKind {
    Yarn,
    Pattern,
    Project;

    companion object {
        fun fromStorage(value: String): CategoryKind =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: error("Unknown category kind: $value")
    }
}
