/*
 * Immutable progress through one rule, counting rows knitted and changes completed. advanceRow and
 * completeChange return updated copies. The next change row is always the next multiple of
 * everyRows after the completed changes. shouldWarn is true when the coming row, or the current
 * row with its change still undone, needs a change.
 */
package com.lorlenor.app.ui.tools

data class KnitRowCounterSnapshot(
    val rule: KnitIncDecRule,
    val currentRow: Int = 0,
    val completedTimes: Int = 0,
    /** 当前行变化是否已完成 */
    val changeDoneOnCurrentRow: Boolean = false
) {
    val allDone: Boolean get() = completedTimes >= rule.times

    /**
     * With everyRows 2 and times 4, changes fall on rows 2, 4, 6 and 8; after one completed change
     * the next is row 4.
     */
    val nextChangeRow: Int?
        get() = if (allDone) null else (completedTimes + 1) * rule.everyRows

    fun isOnPendingChangeRow(): Boolean {
        val target = nextChangeRow ?: return false
        return currentRow == target && !changeDoneOnCurrentRow
    }

    val nextRowWillChange: Boolean
        get() {
            val target = nextChangeRow ?: return false
            // True one row early, e.g. at row 3 when the change is due on row 4.
            return currentRow + 1 == target
        }

    /** 下一行或当前行是否需要加减针（预警） */
    val shouldWarn: Boolean
        get() = !allDone && (nextRowWillChange || isOnPendingChangeRow())

    /** 示例：-6 × 3/4 或 +1 × 2/3 */
    fun stitchTimesLabel(): String {
        val sign = if (rule.stitchDelta > 0) "+" else "-"
        return "$sign${rule.stitchCount} × $completedTimes/${rule.times}"
    }

    fun advanceRow(): KnitRowCounterSnapshot {
        // Once all changes are done, rows stop advancing.
        if (allDone) return this
        return copy(
            currentRow = currentRow + 1,
            changeDoneOnCurrentRow = false
        )
    }

    fun completeChange(): KnitRowCounterSnapshot {
        // Only the pending change row counts; a call on any other row returns the same snapshot.
        if (!isOnPendingChangeRow()) return this
        return copy(
            completedTimes = (completedTimes + 1).coerceAtMost(rule.times),
            changeDoneOnCurrentRow = true
        )
    }
}
