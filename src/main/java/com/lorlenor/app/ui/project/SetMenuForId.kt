/*
 * Callback that stores the captured project's id in the shared menu state, which ClearMenuForId
 * later resets to null.
 */
package com.lorlenor.app.ui.project

import androidx.compose.runtime.MutableState
import com.lorlenor.shared.domain.model.Project

internal class SetMenuForId(
    private val project: Project,
    private val menuForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuForId.value = project.id
    }
}
