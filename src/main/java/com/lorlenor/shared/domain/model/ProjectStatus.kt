/*
 * Defines project states, each with a Chinese display label. Because fromStorage matches constant
 * names, renaming a constant changes which stored values map to it.
 */
package com.lorlenor.shared.domain.model

/**
 * 项目状态。
 *
 * fromStorage 按枚举名称（忽略大小写）匹配，未匹配时返回 Active。
 */
enum class ProjectStatus {
    Active,
    Completed,
    Frogged,
    OnHold;

    fun labelZh(): String = when (this) {
        Active -> "进行中"
        Completed -> "已完成"
        Frogged -> "烂尾"
        OnHold -> "搁置"
    }

    companion object {
        fun fromStorage(value: String): ProjectStatus {
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Active
        }
    }
}
