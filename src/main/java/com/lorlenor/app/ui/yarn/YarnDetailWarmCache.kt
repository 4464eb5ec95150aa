/*
 * Holds one Yarn in a process-wide object; each put replaces the previous one.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn

/**
 * 保存最近放入的一份毛线；仅当 id 相同时 peek 才返回它。
 */
object YarnDetailWarmCache {
    /**
     * Volatile, so a put on one thread is seen by peek on another.
     */
    @Volatile
    private var cached: Yarn? = null

    fun put(yarn: Yarn) {
        cached = yarn
    }

    /**
     * Peeking never clears the slot, so repeated peeks return the same Yarn.
     */
    fun peek(id: String): Yarn? = cached?.takeIf { it.id == id }
}
