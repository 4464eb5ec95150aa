/*
 * Audiences a pattern targets, with Chinese labels and conversion to and from stored comma-joined
 * names.
 */
package com.lorlenor.shared.domain.model

/** 图样适用人群；可多选，库内以逗号分隔存储。 */
enum class PatternAudience {
    Men,
    Women,
    Children,
    ;

    fun labelZh(): String =
        when (this) {
            Men -> "男士"
            Women -> "女士"
            Children -> "儿童"
        }

    companion object {
        fun encode(list: List<PatternAudience>): String? {
            val u = list.distinct()
            // Empty selections store as null.
            if (u.isEmpty()) return null
            return u.joinToString(",") { it.name }
        }

        fun fromStorageList(raw: String?): List<PatternAudience> {
            if (raw.isNullOrBlank()) return emptyList()
            // Splits on ASCII, full-width or enumeration commas, matching names ignoring case or
            // Chinese labels; unknown tokens drop, so "men，儿童" gives [Men, Children].
            return raw.split(",", "，", "、")
                .map { it.trim() }
                .mapNotNull { token ->
                    entries.firstOrNull { e -> e.name.equals(token, ignoreCase = true) }
                        ?: entries.firstOrNull { it.labelZh() == token }
                }
                .distinct()
        }
    }
}
