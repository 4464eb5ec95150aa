/*
 * Navigates to the detail route that Routes.patternDetail builds from the captured pattern's id,
 * so each instance always opens the same pattern.
 */
package com.lorlenor.app.ui.pattern

import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.shared.domain.model.Pattern

internal class OpenPatternDetail(
    private val navController: NavHostController,
    private val pattern: Pattern,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Routes.patternDetail(pattern.id))
    }
}
