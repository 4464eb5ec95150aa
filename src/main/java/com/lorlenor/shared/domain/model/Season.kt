/*
 * Names garment seasons, gives each a Chinese label, and parses stored or free-text values back to
 * a season; fromLabel tries fromStorage's exact name match before it falls back to keyword
 * matching.
 */
package com.lorlenor.shared.domain.model

enum class Season {
    Spring,
    Summer,
    Autumn,
    Winter,
    SpringAutumn,
    All;

    fun labelZh(): String {
        return when (this) {
            Spring -> "春"
            Summer -> "夏"
            Autumn -> "秋"
            Winter -> "冬"
            SpringAutumn -> "春秋"
            All -> "四季"
        }
    }

    companion object {
        fun fromStorage(value: String?): Season? {
            if (value == null) return null
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
        }

        fun fromLabel(raw: String?): Season? {
            val t = raw?.trim().orEmpty()
            if (t.isEmpty()) return null
            // An exact enum name wins first, so "SpringAutumn" never reaches the substring checks
            // below.
            fromStorage(t)?.let { return it }
            return when {
                // Combined labels are checked before single seasons, because "春秋" also contains
                // "春" and would otherwise parse as Spring.
                t.contains("春秋") ||
                    t.contains("springautumn", ignoreCase = true) ||
                    t.contains("spring/autumn", ignoreCase = true) -> SpringAutumn

                t.contains("四季") ||
                    t.contains("全年") -> All
                t.contains("all season", ignoreCase = true) ||
                    t.contains("year-round", ignoreCase = true) ||
                    t.equals("all", ignoreCase = true) -> All

                // Chinese characters match anywhere in the text, while an English single-season
                // word must equal the whole trimmed input.
                t.contains("春") || t.equals("spring", ignoreCase = true) -> Spring
                t.contains("夏") || t.equals("summer", ignoreCase = true) -> Summer
                t.contains("秋") || t.equals("autumn", ignoreCase = true) || t.equals("fall", ignoreCase = true) -> Autumn
                t.contains("冬") || t.equals("winter", ignoreCase = true) -> Winter
                else -> null
            }
        }
    }
}
