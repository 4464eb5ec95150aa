/*
 * Long-click callback that takes the yarn id per call and forwards it to onYarnLongClick with the
 * selection, batch-menu and menu-id states.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class YarnLongClickHandler(
    private val selectedIds: State<Set<String>>,
    private val showBatchMenu: MutableState<Boolean>,
    private val menuForId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(yarnId: String) = onYarnLongClick(selectedIds, showBatchMenu, menuForId, yarnId)
}
