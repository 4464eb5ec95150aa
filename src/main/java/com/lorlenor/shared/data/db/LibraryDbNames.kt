package com.lorlenor.shared.data.db

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Library database file names; the generation is the number after `lorlenor_p`.
 */
object LibraryDbNames {
    const val PRIMARY = "lorlenor_p11.db"

    private val generationRegex = Regex("lorlenor_p(\\d+)\\.db", RegexOption.IGNORE_CASE)

    /**
     * Trimmed, case-insensitive whole-name match, so "LORLENOR_P11.db" gives 11; digits too large
     * for Int give null.
     */
    fun generationOf(fileName: String): Int? =
        generationRegex.matchEntire(fileName.trim())?.groupValues?.get(1)?.toIntOrNull()

    fun currentGeneration(): Int = generationOf(PRIMARY) ?: 0
}
