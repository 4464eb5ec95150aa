/*
 * Each row is either an expandable group of matching yarns or a single yarn. The "group:" and
 * "single:" key prefixes keep the two kinds of keys from colliding.
 */
package com.lorlenor.shared.domain.yarn

import com.lorlenor.shared.domain.model.Yarn

/**
 * 毛线列表的一个可渲染条目：要么是一条独立毛线，要么是一组同款毛线。
 */
sealed class YarnListEntry {
    abstract val key: String

    data class ProductGroup(val group: YarnProductGroup, val expanded: Boolean) : YarnListEntry() {
        override val key: String = "group:${group.key}"
    }

    data class Single(val yarn: Yarn) : YarnListEntry() {
        override val key: String = "single:${yarn.id}"
    }
}
