/*
 * Click callback that takes a yarn id at call time and forwards it to onYarnClick with the view
 * model, navigation and selection states.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.lorlenor.shared.domain.model.Yarn

private class YarnClickHandler(
    private val viewModel: YarnListViewModel,
    private val navController: NavHostController,
    private val selectionMode: State<Boolean>,
    private val yarns: State<List<Yarn>>,
) : (String) -> Unit {
    override fun invoke(yarnId: String) = onYarnClick(viewModel, navController, selectionMode, yarns, yarnId)
}
