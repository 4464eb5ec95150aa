/*
 * Callback that records which project a new category is created for, then sets the create-category
 * flag to true.
 */
package com.lorlenor.app.ui.project

import androidx.compose.runtime.MutableState
import com.lorlenor.shared.domain.model.Project

internal class ShowCreateCategory(
    private val project: Project,
    private val createCategoryForItemId: MutableState<String?>,
    private val showCreateCategory: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        createCategoryForItemId.value = project.id
        showCreateCategory.value = true
    }
}
