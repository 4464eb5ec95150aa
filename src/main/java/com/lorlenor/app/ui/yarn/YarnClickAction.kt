/*
 * Click callback for one yarn row that forwards that yarn's id to onYarnClick with the view model,
 * nav controller, selection-mode state and yarn list.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.lorlenor.shared.domain.model.Yarn

private class YarnClickAction(
    private val yarn: Yarn,
    private val viewModel: YarnListViewModel,
    private val navController: NavHostController,
    private val selectionMode: State<Boolean>,
    private val yarns: State<List<Yarn>>,
) : () -> Unit {
    override fun invoke() = onYarnClick(viewModel, navController, selectionMode, yarns, yarn.id)
}
