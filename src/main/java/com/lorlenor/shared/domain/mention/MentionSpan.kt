package com.lorlenor.shared.domain.mention

/** 富文本中识别出的 @ 引用片段。 */
data class MentionSpan(
    val start: Int,             // 在原文中 `@` 字符位置
    val endExclusive: Int,
    val target: MentionTarget,
)
