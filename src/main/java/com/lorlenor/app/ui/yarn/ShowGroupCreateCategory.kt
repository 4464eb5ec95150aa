/*
 * Same two steps as ShowCreateCategoryAction: yarn id to setCreateCategoryForItemId, then true to
 * setShowCreateCategory.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState

private class ShowGroupCreateCategory(
    private val createCategoryForItemId: MutableState<String?>,
    private val showCreateCategory: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * The id arrives per call, so one instance serves any yarn id it is given.
     */
    override fun invoke(yarnId: String) {
        setCreateCategoryForItemId(createCategoryForItemId, yarnId)
        setShowCreateCategory(showCreateCategory, true)
    }
}
