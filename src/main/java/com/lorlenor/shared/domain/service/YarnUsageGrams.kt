/*
 * Turns a free-text usage amount into grams, preferring an explicit gram figure and falling back
 * to a ball count times the grams per ball.
 */
package com.lorlenor.shared.domain.service

object YarnUsageGrams {
    private val gramsRegex = Regex("""(\d+(?:\.\d+)?)\s*(?:g|克|G)""", RegexOption.IGNORE_CASE)
    private val ballsRegex = Regex("""(\d+)\s*(?:团|球|卷|skein|ball)""", RegexOption.IGNORE_CASE)

    /** 从「使用量」解析实际克重；无法确定返回 null */
    fun parse(quantity: String?, putupGrams: Double? = null): Double? {
        val q = quantity?.takeIf { it.isNotBlank() } ?: return null
        // Grams win over balls: "2 balls 120g" gives 120.0, "3 balls" with putupGrams 50 gives
        // 150.0, and balls without a positive putupGrams give null.
        gramsRegex.find(q)?.groupValues?.getOrNull(1)?.toDoubleOrNull()?.let { return it }
        val balls = ballsRegex.find(q)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (balls != null && putupGrams != null && putupGrams > 0) {
            return balls * putupGrams
        }
        return null
    }
}
