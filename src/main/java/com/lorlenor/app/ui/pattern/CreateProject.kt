/*
 * Navigates to the route that Routes.projectCreate builds from the captured pattern's id, as a
 * zero-argument callback.
 */
package com.lorlenor.app.ui.pattern

import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes

internal class CreateProject(
    private val navController: NavHostController,
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
) : () -> Unit {
    override fun invoke() { navController.navigate(Routes.projectCreate(pattern.id)) }
}
