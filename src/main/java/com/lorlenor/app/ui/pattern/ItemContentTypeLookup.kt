/*
 * Returns contentType of the list item at an index; an out-of-range index throws.
 */
package com.lorlenor.app.ui.pattern

internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
