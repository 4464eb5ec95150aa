/*
 * For each yarn list, emits the distinct color families present as number and label pairs, ordered
 * by number.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnColorPalette
import kotlinx.coroutines.flow.FlowCollector

internal class ColorFamiliesCollector(
    private val downstream: FlowCollector<List<Pair<Int, String>>>
) : FlowCollector<List<Yarn>> {
    override suspend fun emit(value: List<Yarn>) {
        // Example: family numbers 3, 1, 3 become [1, 3], then [(1, label of 1), (3, label of 3)];
        // an empty yarn list emits an empty list.
        downstream.emit(
            value
                .map { yarn ->
                    YarnColorPalette.familyOrderOf(yarn.colorName)
                }
                .distinct()
                .sorted()
                .map { order ->
                    order to YarnColorPalette.familyLabel(order)
                }
        )
    }
}
