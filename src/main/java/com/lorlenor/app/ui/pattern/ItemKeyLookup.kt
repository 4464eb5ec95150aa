/*
 * Returns the key of the list item at an index; an out-of-range index throws.
 */
package com.lorlenor.app.ui.pattern

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
