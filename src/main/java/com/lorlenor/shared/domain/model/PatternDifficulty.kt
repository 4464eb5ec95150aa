/*
 * Three difficulty levels for a pattern, mapped to Chinese labels, star counts 1 to 3 and stored
 * names.
 */
package com.lorlenor.shared.domain.model

enum class PatternDifficulty {
    Beginner,
    Intermediate,
    Advanced,
    ;

    fun labelZh(): String =
        when (this) {
            Beginner -> "初级"
            Intermediate -> "中级"
            Advanced -> "高级"
        }

    fun toStars(): Int =
        when (this) {
            Beginner -> 1
            Intermediate -> 2
            Advanced -> 3
        }

    companion object {
        fun fromStorage(value: String?): PatternDifficulty? {
            if (value == null) return null
            // Matches the stored name ignoring case; unknown text returns null like a missing
            // value.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
        }

        fun fromStars(stars: Int): PatternDifficulty? =
            when (stars) {
                1 -> Beginner
                2 -> Intermediate
                3 -> Advanced
                else -> null
            }
    }
}
