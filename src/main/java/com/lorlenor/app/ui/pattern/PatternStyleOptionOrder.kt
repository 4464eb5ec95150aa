package com.lorlenor.app.ui.pattern

// Preset styles keep their preset order; unknown styles sort after them.
class PatternStyleOptionOrder : Comparator<Any> {
    /**
     * Arguments must be non-null Strings. Unknown styles all rank 100 and tie.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val ia = (PatternStylePresets.ALL.indexOf(a as String)).takeIf { it >= 0 } ?: 100
        val ib = (PatternStylePresets.ALL.indexOf(b as String)).takeIf { it >= 0 } ?: 100
        return ia.compareTo(ib)
    }
}
