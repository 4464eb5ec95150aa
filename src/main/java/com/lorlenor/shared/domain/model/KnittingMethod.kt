/*
 * Two knitting methods with Chinese display labels and case-insensitive parsing from stored names.
 */
package com.lorlenor.shared.domain.model

enum class KnittingMethod {
    Crochet,
    Knit;

    fun labelZh(): String = when (this) {
        Crochet -> "钩针"
        Knit -> "棒针"
    }

    companion object {
        /**
         * Null or unmatched input returns null rather than throwing, so callers must handle an
         * unknown method.
         */
        fun fromStorage(value: String?): KnittingMethod? =
            value?.let { raw -> entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } }
    }
}
