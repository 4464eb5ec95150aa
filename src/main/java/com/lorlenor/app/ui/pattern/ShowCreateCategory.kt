/*
 * Stores the pattern's id as the target for a new category, then sets the flag that shows category
 * creation.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.runtime.MutableState

internal class ShowCreateCategory(
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
    private val createCategoryForItemId: MutableState<String?>,
    private val showCreateCategory: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        createCategoryForItemId.value = pattern.id
        showCreateCategory.value = true
    }
}
