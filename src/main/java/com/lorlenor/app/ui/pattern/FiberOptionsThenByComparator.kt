/*
 * Orders strings by the wrapped comparator and breaks its ties with natural, case-sensitive string
 * order.
 */
package com.lorlenor.app.ui.pattern

internal class FiberOptionsThenByComparator(private val comparator: Comparator<in String>) : Comparator<String> {
   public override fun compare(a: String, b: String): Int {
      val previousCompare: Int = this.comparator.compare(a, b);
      return if (previousCompare != 0) previousCompare else compareValues(a, b);
   }
}
