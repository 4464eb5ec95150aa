/*
 * Converts purchase channels between enum names, Chinese labels and free-text aliases. fromStorage
 * matches an enum name ignoring case, then an exact trimmed label. fromLabelOrAlias tries keywords
 * first and falls back to fromStorage. normalizeLabel chains both lookups into a display label.
 */
package com.lorlenor.shared.domain.model

/** 购买渠道枚举。 */
enum class PurchaseChannel {
    Offline,
    Live,
    Official,
    SecondHand,
    ;

    fun labelZh(): String =
        when (this) {
            Offline -> "线下"
            Live -> "直播"
            Official -> "官网"
            SecondHand -> "二手"
        }

    companion object {
        val defaultLabels: List<String> = entries.map { it.labelZh() }

        fun fromStorage(value: String?): PurchaseChannel? =
            value?.let { raw ->
                entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
                    ?: entries.firstOrNull { it.labelZh() == raw.trim() }
            }

        /**
         * 将文案中的渠道按关键词映射为枚举。
         * 不识别则返回 null。
         */
        fun fromLabelOrAlias(raw: String?): PurchaseChannel? {
            if (raw.isNullOrBlank()) return null
            val t = raw.trim()
            return when {
                // Checks run top to bottom, so text with several keywords takes the first match:
                // "直播店" becomes Offline, not Live.
                t.contains("线下") || t.contains("实体") || t.contains("店") -> Offline
                t.contains("直播") || t.contains("抖音") || t.contains("快手") -> Live
                t.contains("官网") || t.contains("官方") -> Official
                t.contains("二手") || t.contains("闲鱼") || t.contains("转卖") -> SecondHand
                else -> fromStorage(raw)
            }
        }

        fun normalizeLabel(value: String?): String? {
            if (value.isNullOrBlank()) return null
            val trimmed = value.trim()
            fromStorage(trimmed)?.let { return it.labelZh() }
            fromLabelOrAlias(trimmed)?.let { return it.labelZh() }
            // Unrecognised text is kept as the trimmed input rather than dropped, so custom
            // channel names survive.
            return trimmed
        }
    }
}
