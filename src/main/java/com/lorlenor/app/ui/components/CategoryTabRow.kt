/*
 * Shows a horizontally scrolling row of filter chips: a leading chip for no category filter, then
 * one chip per category in list order. The row holds no selection state of its own. The caller
 * passes the current selection in and gets taps back through the two callbacks.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorlenor.shared.domain.model.ItemCategory

/**
 * A null selectedCategoryId selects the leading chip. Otherwise, a category chip is selected when
 * its id equals the given id, so an id that matches no category leaves every chip unselected.
 */
@Composable
fun CategoryTabRow(
    categories: List<ItemCategory>,
    selectedCategoryId: String?,
    onSelectAll: () -> Unit,
    onSelectCategory: (ItemCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remembered scroll state keeps the scroll offset across recompositions. The zero padding
    // adds no space beyond what the caller's modifier supplies.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 0.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(
            selected = selectedCategoryId == null,
            onClick = onSelectAll,
            label = { allCategoryLabel() },
        )
        // With an empty list only the leading chip is shown. Each click passes the whole
        // ItemCategory to the caller, not just its id.
        categories.forEach { category ->
            FilterChip(
                selected = selectedCategoryId == category.id,
                onClick = { onSelectCategory(category) },
                label = { Text(category.name) },
            )
        }
    }
}

/** Label of the chip that selects every category. */
@Composable
internal fun allCategoryLabel() {
    Text("全部")
}
