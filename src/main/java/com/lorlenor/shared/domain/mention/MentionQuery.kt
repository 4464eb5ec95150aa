package com.lorlenor.shared.domain.mention

/** @ 触发的 query 信息。 */
data class MentionQuery(
    val atIndex: Int,           // 在原文中 `@` 字符的位置
    val raw: String,            // 用户已输入的 query 子串（不含 @）
)
