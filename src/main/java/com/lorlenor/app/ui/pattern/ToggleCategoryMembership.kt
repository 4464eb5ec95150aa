/*
 * Passes the pattern id, the category id and the inCategory flag fixed at construction to the view
 * model's toggleCategoryMembership.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.domain.model.ItemCategory

internal class ToggleCategoryMembership(
    private val viewModel: PatternListViewModel,
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
    private val category: ItemCategory,
    private val inCategory: Boolean,
) : () -> Unit {
    override fun invoke() { viewModel.toggleCategoryMembership(pattern.id, category.id, inCategory) }
}
