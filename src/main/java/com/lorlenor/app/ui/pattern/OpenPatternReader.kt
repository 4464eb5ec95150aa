/*
 * When invoked, navigates to the reader route that Routes.patternReader builds from the captured
 * pattern's id.
 */
package com.lorlenor.app.ui.pattern

import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes

internal class OpenPatternReader(
    private val navController: NavHostController,
    private val pattern: com.lorlenor.shared.domain.model.Pattern,
) : () -> Unit {
    override fun invoke() { navController.navigate(Routes.patternReader(pattern.id)) }
}
