/*
 * Long-click callback bound to one yarn that passes its id to onYarnLongClick with the selected
 * ids, batch-menu flag and menu-id state.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorlenor.shared.domain.model.Yarn

private class YarnLongClickAction(
    private val yarn: Yarn,
    private val selectedIds: State<Set<String>>,
    private val showBatchMenu: MutableState<Boolean>,
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = onYarnLongClick(selectedIds, showBatchMenu, menuForId, yarn.id)
}
