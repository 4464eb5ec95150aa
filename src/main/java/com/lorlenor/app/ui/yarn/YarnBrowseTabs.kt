/*
 * Two stateless pieces of a library browse header. One is a clickable text tab whose weight and
 * colour follow its selected flag. The other is a panel that lays out the selected tab's options
 * as filter chips wrapping onto new lines. Selection and click handling stay with the caller,
 * through the tab's selected and onClick arguments and each option's own selected and onClick.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A browse tab of a library list (全部/进度/颜色…): bold and tinted while selected. */
@Composable
fun YarnBrowseTopTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The choices of the selected browse tab as chips, or [emptyLabel] when there are none. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun YarnBrowseFacetPanel(options: List<YarnBrowseOption>, emptyLabel: String, modifier: Modifier = Modifier) {
    // With no options, only the grey emptyLabel is shown and the early return skips the FlowRow.
    if (options.isEmpty()) {
        Text(emptyLabel, modifier, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip takes its state and click action straight from its option, so the panel holds
        // no state of its own.
        options.forEach { FilterChip(selected = it.selected, onClick = it.onClick, label = { Text(it.label) }) }
    }
}
