/*
 * Callback that navigates to the project's detail route, the same navigation as OpenProjectDetail
 * with its constructor arguments in reverse order.
 */
package com.lorlenor.app.ui.project

import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.shared.domain.model.Project

internal class OpenProjectDetailFromMenu(
    private val project: Project,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Routes.projectDetail(project.id))
    }
}
