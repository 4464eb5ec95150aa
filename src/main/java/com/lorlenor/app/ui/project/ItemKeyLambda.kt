package com.lorlenor.app.ui.project

/** Maps a list index to the key computed for the item at that index. */
internal class ItemKeyLambda(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must be within items, else IndexOutOfBoundsException; index 2 gives key(items[2]).
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
