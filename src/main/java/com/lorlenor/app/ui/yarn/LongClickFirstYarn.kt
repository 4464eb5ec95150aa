/*
 * Forwards a long click on a product group to onYarnLongClick, using the id of the group's first
 * yarn.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorlenor.shared.domain.yarn.YarnListEntry

private class LongClickFirstYarn(
    private val entry: YarnListEntry,
    private val selectedIds: State<Set<String>>,
    private val showBatchMenu: MutableState<Boolean>,
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    /**
     * entry must be a ProductGroup whose yarn list is nonempty, else the cast or first() throws.
     */
    override fun invoke() = onYarnLongClick(selectedIds, showBatchMenu, menuForId, (entry as YarnListEntry.ProductGroup).group.yarns.first().id)
}
