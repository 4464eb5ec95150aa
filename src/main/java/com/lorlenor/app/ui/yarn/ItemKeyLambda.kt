package com.lorlenor.app.ui.yarn

// Maps a lazy-list index to the key of the item at that index.
internal class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    /**
     * The index must be within items, or List indexing throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
