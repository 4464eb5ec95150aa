/*
 * Placeholder route: a top bar whose back action pops the navigation stack, and one fixed line of
 * text, with no state or data.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar

/** 新品推荐：暂时空缺。 */
@Composable
fun NewArrivalsScreen(navController: NavHostController) {
    // With zero content insets, the padding comes only from the top bar.
    Scaffold(
        topBar = { CompactSubTopBar("新品推荐", onBack = { navController.popBackStack() }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Text("暂时空缺", modifier = Modifier.padding(padding).padding(24.dp))
    }
}
