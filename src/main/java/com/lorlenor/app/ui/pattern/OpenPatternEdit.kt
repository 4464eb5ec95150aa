/*
 * When invoked, navigates to the edit route that Routes.patternEdit builds from the captured
 * pattern's id.
 */
package com.lorlenor.app.ui.pattern

import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes

internal class OpenPatternEdit(
    private val navController: NavHostController,
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
) : () -> Unit {
    override fun invoke() { navController.navigate(Routes.patternEdit(pattern.id)) }
}
