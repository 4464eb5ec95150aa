/*
 * No-argument callback asking the view model to delete the captured project by its id.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Project

internal class DeleteProject(
    private val viewModel: ProjectListViewModel,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        viewModel.delete(project.id)
    }
}
