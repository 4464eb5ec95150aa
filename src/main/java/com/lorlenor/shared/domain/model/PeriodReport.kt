package com.lorlenor.shared.domain.model

/**
 * UTC 年份换算的纯函数。
 */

private const val DAY_MS = 24L * 60 * 60 * 1000

private fun isLeap(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

/** UTC 该年 1 月 1 日 00:00 的毫秒。 */
fun startOfUtcYear(year: Int): Long {
    var days = 0L
    // For any year up to 1970 the range is empty and 0 is returned; 1972 gives 730 days.
    for (y in 1970 until year) days += if (isLeap(y)) 366 else 365
    return days * DAY_MS
}

/** 从 epoch 毫秒反推 UTC 年份；负值按 1970 处理。 */
fun yearOfUtc(ms: Long): Int {
    var y = 1970
    // Whole days only; negative input is clamped to 0.
    var remaining = (ms / DAY_MS).coerceAtLeast(0)
    while (true) {
        val len = if (isLeap(y)) 366 else 365
        if (remaining < len) return y
        remaining -= len
        y += 1
    }
}
