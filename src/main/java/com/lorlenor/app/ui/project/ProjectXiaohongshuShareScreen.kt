/*
 * Compose screen for editing and sharing a text tied to one project. A Koin-provided view model,
 * created with the projectId, exposes the project and the share text as flows. The screen collects
 * both and passes text edits, regenerate clicks and share clicks back to that view model. The top
 * bar's back action pops the navigation back stack.
 */
package com.lorlenor.app.ui.project

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

@Composable
fun ProjectXiaohongshuShareScreen(
    navController: NavHostController,
    projectId: String
) {
    // The parameters lambda is remembered per projectId, so recompositions pass the same lambda
    // and a different projectId gives a new one.
    val viewModel: ProjectXiaohongshuShareViewModel = koinViewModel(
        parameters = remember(projectId) { { parametersOf(projectId) } }
    )
    // Collection is lifecycle-aware: with the default setting it pauses while the lifecycle is
    // below STARTED.
    val project by viewModel.project.collectAsStateWithLifecycle()
    val shareText by viewModel.shareText.collectAsStateWithLifecycle()
    // Zero content insets mean the body is offset only by the Scaffold's own padding, such as the
    // top bar height, and not by system bars.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            CompactSubTopBar("小红书分享", onBack)
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // While project is null, the fixed label is shown in place of the name.
            Text(text = project?.name ?: "项目")
            // The field is controlled: a keystroke appears only once the view model emits it back
            // through shareText.
            val onValueChange = remember(viewModel) { viewModel::setShareText }
            OutlinedTextField(
                value = shareText,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("分享文案") },
                minLines = 12
            )
            // Remembering the method references keyed on viewModel keeps the click lambdas stable
            // across recompositions.
            val onRegenerate = remember(viewModel) { viewModel::regenerate }
            OutlinedButton(
                onClick = onRegenerate,
                modifier = Modifier.fillMaxWidth()
            ) { Text("重新生成文案") }
            val onShare = remember(viewModel) { viewModel::share }
            Button(
                onClick = onShare,
                modifier = Modifier.fillMaxWidth()
            ) { Text("分享到小红书") }
        }
    }
}
