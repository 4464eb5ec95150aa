/*
 * Lists the kinds of entity a mention can point to, each with a display label, and turns a label
 * or nickname back into a kind.
 */
package com.lorlenor.shared.domain.mention

/**
 * @ 引用的实体类型，[label] 为显示用的中文名。
 *
 * [fromLabel] 同时接受当前 label 与若干别称。
 */
enum class MentionKind(val label: String) {
    Yarn("库存"),
    YarnLib("基础库"),
    Pattern("图解"),
    Project("项目"),
    Stitch("针法"),
    ;

    companion object {
        fun fromLabel(raw: String): MentionKind? {
            // Input is trimmed, so " 图解 " resolves to Pattern. Matching is case-sensitive, so
            // "pdf" and unknown or empty text return null.
            val s = raw.trim()
            // 先按 label 精确匹配
            entries.firstOrNull { it.label == s }?.let { return it }
            // 再按别称兜底
            return when (s) {
                "纱线" -> Yarn
                "毛线" -> Yarn
                "纱厂" -> YarnLib
                "色卡" -> YarnLib
                "纸样" -> Pattern
                "PDF" -> Pattern
                else -> null
            }
        }
    }
}
