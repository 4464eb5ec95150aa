package com.lorlenor.app.ui.yarn

// Maps a lazy-list index to the content type of the item at that index.
internal class ItemContentTypeLambda(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * A null content type passes through as is; the index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
