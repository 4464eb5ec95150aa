/*
 * Callback that passes the yarn id to setCreateCategoryForItemId, then passes true to
 * setShowCreateCategory.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState

private class ShowCreateCategoryAction(
    private val createCategoryForItemId: MutableState<String?>,
    private val showCreateCategory: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Every call sets both values, and the yarn id is handed over before the flag.
     */
    override fun invoke(yarnId: String) {
        setCreateCategoryForItemId(createCategoryForItemId, yarnId)
        setShowCreateCategory(showCreateCategory, true)
    }
}
