/*
 * Converts between a yarn line requirement's single `name` string and separate role, brand, color
 * card, fiber and weight fields. `fromLineRequirement` splits the name on `|` and the bullet
 * separators. It takes the role from the prefix, or from a role-like first token, or falls back to
 * a default by index, then sorts the remaining tokens with heuristics. `toLineRequirement` joins
 * the fields back in brand, color card, fiber, weight order. The companion's role helpers are used
 * by parsing, and `summaryLine` builds a display string.
 */
package com.lorlenor.shared.domain.model

/**
 * 一行纱线需求的结构化信息。
 *
 * [YarnLineRequirement.name] 的格式为 `role|brand · colorCard · fiber · weight`，
 * 其中 `role|` 前缀可省略，空字段不参与拼接。
 */
data class ParsedYarnInfo(
    val brand: String = "",
    val fiber: String = "",
    val weight: String = "",
    val quantity: String = "",
    val role: String = "",
    val colorCard: String = ""
) {
    /**
     * True only when every one of the six fields is empty or whitespace.
     */
    val isBlank: Boolean
        get() = brand.isBlank() && fiber.isBlank() && weight.isBlank() &&
            quantity.isBlank() && role.isBlank() && colorCard.isBlank()

    /** 转回结构化 [YarnLineRequirement]。`|` 左侧是 role，右侧是其余字段用 ` · ` 拼接。 */
    fun toLineRequirement(): YarnLineRequirement {
        // Blank fields are dropped before joining, so brand "A" plus fiber "棉" gives "A · 棉" with
        // no doubled separators.
        val body = listOf(brand, colorCard, fiber, weight)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
        // Role "MC" with body "A · 棉" gives "MC|A · 棉", while a blank role leaves just the body.
        val yarnName = role.trim()
            .takeIf { it.isNotEmpty() }
            ?.let { "$it|$body" }
            ?: body
        return YarnLineRequirement(
            name = yarnName,
            quantity = quantity.trim()
        )
    }

    /** 生成用于展示的单行摘要，用量以全角空格接在末尾。 */
    fun summaryLine(): String = buildString {
        // Unlike the stored name, the role is part of the joined text here, and weight gets a "粗细
        // " label.
        val parts = listOfNotNull(
            role.takeIf { it.isNotBlank() },
            brand.takeIf { it.isNotBlank() },
            colorCard.takeIf { it.isNotBlank() },
            fiber.takeIf { it.isNotBlank() },
            weight.takeIf { it.isNotBlank() }?.let { "粗细 $it" }
        )
        append(parts.joinToString(" · "))
        if (quantity.isNotBlank()) {
            // The full-width space is added only after earlier text, so a quantity-only summary
            // has no leading gap.
            if (isNotEmpty()) append("　")
            append(quantity)
        }
    }

    companion object {
        /**
         * Index 0 gives "MC", and index 2 gives "CC2".
         */
        fun defaultRole(index: Int): String = if (index == 0) "MC" else "CC$index"

        /** 从字符串归一化 role；空白值回退为 [defaultRole]。 */
        fun normalizeRole(raw: String, index: Int): String {
            val trimmed = raw.trim()
            if (trimmed.isBlank()) return defaultRole(index)
            val upper = trimmed.uppercase()
            return when {
                upper == "MC" || trimmed == "主色" || trimmed.contains("主色") -> "MC"
                // Case-insensitive with optional spaces, so "cc 3" becomes "CC3".
                trimmed.matches(Regex("^CC\\s*(\\d+)$", RegexOption.IGNORE_CASE)) -> {
                    val n = Regex("\\d+").find(trimmed)?.value ?: index.coerceAtLeast(1).toString()
                    "CC$n"
                }
                // "配色2" becomes "CC2", while "配色" with no digits at index 0 becomes "CC1" because
                // the index is raised to at least 1.
                trimmed.startsWith("对比色") || trimmed.startsWith("配色") || trimmed.startsWith("辅色") -> {
                    val n = Regex("\\d+").find(trimmed)?.value ?: index.coerceAtLeast(1).toString()
                    "CC$n"
                }
                // Any other CC-prefixed value is uppercased with its spaces removed, so "cc a"
                // becomes "CCA".
                upper.startsWith("CC") -> upper.replace(" ", "")
                else -> trimmed
            }
        }

        /** 判断 token 是否像 role（供解析时区分 brand 与 role 前缀）。 */
        fun looksLikeRole(token: String): Boolean {
            val trimmed = token.trim()
            if (trimmed.isBlank()) return false
            val upper = trimmed.uppercase()
            // Stricter than normalizeRole: "CC 3" is rejected because digits must directly follow
            // "CC".
            return upper == "MC" ||
                upper.matches(Regex("CC\\d+")) ||
                trimmed.contains("主色") ||
                trimmed.startsWith("对比色") ||
                trimmed.startsWith("配色") ||
                trimmed.startsWith("辅色")
        }

        /**
         * 把一条 [YarnLineRequirement] 解析成结构化 [ParsedYarnInfo]。
         *
         * 原始 name 可能带 `role|` 前缀，其余字段以 `·`/`・`/`•` 分隔；
         * quantity 直接取自 [YarnLineRequirement.quantity]。
         */
        fun fromLineRequirement(line: YarnLineRequirement, index: Int): ParsedYarnInfo {
            val raw = line.name.trim()
            // Only the first `|` splits, and anything after it stays in the body.
            val (rolePart, body) = if ('|' in raw) {
                raw.substringBefore('|').trim() to raw.substringAfter('|').trim()
            } else {
                "" to raw
            }

            val bodyParts = body
                .split("·", "・", "•")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toMutableList()

            // A prefix role wins; otherwise a role-like first token is consumed, or the default
            // role is used and all tokens are kept.
            val roleFromPrefix = rolePart.takeIf { it.isNotBlank() }?.let { normalizeRole(it, index) }.orEmpty()
            val role = when {
                roleFromPrefix.isNotBlank() -> roleFromPrefix
                bodyParts.isNotEmpty() && looksLikeRole(bodyParts.first()) -> {
                    val candidate = bodyParts.removeAt(0)
                    normalizeRole(candidate, index)
                }
                else -> defaultRole(index)
            }

            // The first remaining token is always the brand, even if it looks like a fiber.
            val brand = bodyParts.firstOrNull().orEmpty()
            val rest = bodyParts.drop(1)
            val fiberKeywords = listOf("羊毛", "棉", "腈纶", "尼龙", "羊绒", "亚麻", "丝", "%")
            // Any token that contains a keyword or '%' counts as fiber, and all such tokens are
            // joined.
            val fiberParts = rest.filter { token -> fiberKeywords.any { token.contains(it) } }
            val fiber = fiberParts.joinToString(" · ")
            // 只有最后一段可能是粗细；超过 8 个字符、或前面没有色号时，必须是已知的 YarnWeight 名称
            // （品牌 · 色号 写回时没有粗细，唯一一段先当色号）
            val weight = rest.lastOrNull()?.takeIf { token ->
                token !in fiberParts &&
                    token.length <= 16 &&
                    !token.contains('%') &&
                    (token.length <= 8 && rest.count { it !in fiberParts } > 1 ||
                        YarnWeight.entries.any { weight -> weight.name.equals(token, ignoreCase = true) })
            }.orEmpty()
            // For "A · 12 · 羊毛 · DK", rest is [12, 羊毛, DK]. "DK" becomes the weight because two
            // non-fiber tokens exist, and "12" is the first leftover, so it becomes the color
            // card.
            val colorCard = rest.firstOrNull { token ->
                token != brand && token !in fiberParts && token != weight
            }.orEmpty().takeIf { token ->
                token.isNotBlank() && !token.contains('%') && token.length <= 24
            }.orEmpty()

            // The quantity is copied untrimmed; only toLineRequirement trims it.
            return ParsedYarnInfo(
                brand = brand,
                fiber = fiber,
                weight = weight,
                quantity = line.quantity,
                role = role,
                colorCard = colorCard
            )
        }
    }
}
