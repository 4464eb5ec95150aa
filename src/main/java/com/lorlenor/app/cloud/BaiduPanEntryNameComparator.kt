/*
 * Sorts entries by name, largest first, by swapping the arguments to compareValues.
 */
package com.lorlenor.app.cloud

/** 按名稱降冪排序 */
class BaiduPanEntryNameComparator : Comparator<BaiduPanEntry> {
    override fun compare(a: BaiduPanEntry, b: BaiduPanEntry): Int =
        compareValues(b.name, a.name)
}
