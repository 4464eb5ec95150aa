/*
 * Flips a product group between expanded and collapsed by removing or adding its key in the
 * expanded-key set, and does nothing while selection mode is on.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorlenor.shared.domain.yarn.YarnListEntry

private class ToggleGroupExpanded(
    private val entry: YarnListEntry,
    private val selectionMode: State<Boolean>,
    private val expandedGroupKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Groups can't be expanded or collapsed while items are being selected.
        if (!isSelectionMode(selectionMode)) setExpandedGroupKeys(expandedGroupKeys, if ((entry as YarnListEntry.ProductGroup).expanded) {
            // entry must be a ProductGroup or the cast throws; when expanded, its key is removed,
            // e.g. {a, b} minus b gives {a}.
            expandedKeysOf(expandedGroupKeys) - entry.group.key
        } else {
            // When collapsed, the key is added; adding a key already in the set leaves it
            // unchanged.
            expandedKeysOf(expandedGroupKeys) + entry.group.key
        })
    }
}
