/*
 * Callback that navigates to the captured project's detail route with default navigation options.
 */
package com.lorlenor.app.ui.project

import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.shared.domain.model.Project

internal class OpenProjectDetail(
    private val navController: NavHostController,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Routes.projectDetail(project.id))
    }
}
