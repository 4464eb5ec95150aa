/*
 * Passes each search query string unchanged to the view model's setSearchQuery.
 */
package com.lorlenor.app.ui.pattern

private class SetSearchQuery(
    private val receiver: PatternListViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        receiver.setSearchQuery(query)
    }
}
