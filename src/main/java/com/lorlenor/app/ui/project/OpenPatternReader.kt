/*
 * Callback that opens the pattern reader for an explicitly given pattern id together with the
 * captured project's id.
 */
package com.lorlenor.app.ui.project

import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.shared.domain.model.Project

internal class OpenPatternReader(
    private val navController: NavHostController,
    private val patternId: String,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        // SingleTopOptions keeps a second copy of the reader from being pushed when it is already
        // on top of the back stack.
        navController.navigate(Routes.patternReader(patternId, project.id), SingleTopOptions)
    }
}
