/*
 * Orders by the wrapped comparator first, then by natural String order; both values must be
 * Strings.
 */
package com.lorlenor.app.ui.pattern

class PatternStyleOptionThenBy(
    private val previous: Comparator<Any>,
) : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return (a as String).compareTo(b as String)
    }
}
