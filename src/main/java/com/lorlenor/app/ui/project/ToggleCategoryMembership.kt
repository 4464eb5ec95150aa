/*
 * Callback that passes the project id, the category id and the captured inCat flag to the view
 * model's membership toggle.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.ItemCategory
import com.lorlenor.shared.domain.model.Project

internal class ToggleCategoryMembership(
    private val viewModel: ProjectListViewModel,
    private val project: Project,
    private val category: ItemCategory,
    private val inCat: Boolean,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleCategoryMembership(project.id, category.id, inCat)
    }
}
