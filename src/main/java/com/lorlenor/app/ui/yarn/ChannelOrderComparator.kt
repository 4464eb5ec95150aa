/*
 * Orders labels by their index in the default list, and gives every unlisted label the same rank
 * of 100.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.PurchaseChannel

/** Sorts purchase-channel labels in [PurchaseChannel.defaultLabels] order. */
class ChannelOrderComparator : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val defaults = PurchaseChannel.defaultLabels
    // Ties, including any two unlisted labels, return 0, which ChannelThenByComparator can then
    // break.
    val ia = defaults.indexOf(a).takeIf { it >= 0 } ?: 100
    val ib = defaults.indexOf(b).takeIf { it >= 0 } ?: 100
    return compareValues(ia, ib)
  }
}
