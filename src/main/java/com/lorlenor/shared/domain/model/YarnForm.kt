/*
 * Lists four yarn forms with Chinese labels and parses them from stored enum names or free text.
 */
package com.lorlenor.shared.domain.model

enum class YarnForm {
    CakeCone, Tube, Hank, Ball;

    fun labelZh(): String = when (this) {
        CakeCone -> "倒桶"
        Tube -> "圆筒"
        Ball -> "团线"
        Hank -> "绞线"
    }

    companion object {
        fun fromStorage(value: String?): YarnForm? =
            value?.let { entries.firstOrNull { entry -> entry.name.equals(it, ignoreCase = true) } }

        /** Robust parse from display label / EN alias / enum name. */
        fun fromLabelOrAlias(raw: String?): YarnForm? {
            // Returns null for null, empty or whitespace-only input.
            if (raw.isNullOrBlank()) return null
            val t = raw.trim().lowercase()
            // Checks run in order on the lowercased text, and "cake cone" must come before the
            // "cone" and "cake" tests, so "Cake Cone" gives CakeCone, "cake" alone gives Ball and
            // "cone" gives Tube.
            return when {
                "倒桶" in t || "cake cone" in t || "cakecone" in t -> CakeCone
                "圆筒" in t -> Tube
                "筒" in t || "cone" in t || "tube" in t -> Tube
                "绞" in t || "hank" in t || "skein" in t -> Hank
                "团" in t || "ball" in t || "cake" in t -> Ball
                else -> fromStorage(raw)
            }
        }
    }
}
