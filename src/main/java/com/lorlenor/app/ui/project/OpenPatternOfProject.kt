/*
 * Callback that opens the pattern reader for the captured project's own pattern, passing the
 * project id as well.
 */
package com.lorlenor.app.ui.project

import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.shared.domain.model.Project

internal class OpenPatternOfProject(
    private val project: Project,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when the project has no pattern id.
        project.patternId?.let {
            navController.navigate(Routes.patternReader(it, project.id))
        }
    }
}
