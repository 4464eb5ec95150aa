package com.lorlenor.app.ui.yarn

/** First compares by [previous], then by natural string order. */
class ChannelThenByComparator(private val previous: Comparator<String>) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val c = previous.compare(a, b)
    if (c != 0) return c
    // Ties from previous fall back to alphabetical order.
    return compareValues(a, b)
  }
}
