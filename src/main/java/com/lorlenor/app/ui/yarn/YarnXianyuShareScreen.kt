/*
 * Renders a sharing screen for one yarn, whose state lives in a view model built by Koin with the
 * given yarnId. The yarn, the condition text and the share text flow up from the view model as
 * lifecycle-aware state. Each edit, chip tap and button press calls back into the view model, and
 * the UI changes only when the view model's flows emit new values.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Preset condition texts shown as chips; a chip counts as selected only when the current condition
 * equals its string exactly.
 */
private val ConditionPresets = listOf(
    "\u5168\u65B0\u672A\u62C6",
    "\u81EA\u7528\u95F2\u7F6E\uFF0C\u6210\u8272\u597D",
    "\u8F7B\u5FAE\u8D77\u6BDB\uFF0C\u4E0D\u5F71\u54CD\u4F7F\u7528",
    "\u5269\u4F59\u534A\u56E2\u4EE5\u4E0A",
)

@Composable
fun YarnXianyuShareScreen(navController: NavHostController, yarnId: String) {
    // parametersOf hands yarnId to the Koin view model definition, so the view model is tied to
    // this particular yarn.
    val viewModel: YarnXianyuShareViewModel = koinViewModel { parametersOf(yarnId) }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when it returns.
    val yarn by viewModel.yarn.collectAsStateWithLifecycle()
    val condition by viewModel.condition.collectAsStateWithLifecycle()
    val shareText by viewModel.shareText.collectAsStateWithLifecycle()

    // Zero contentWindowInsets stops Scaffold adding system-bar insets, so the content padding
    // comes only from the top bar.
    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = "\u95f2\u9c7c\u5206\u4eab",
                onBack = { navController.popBackStack() },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // While yarn is null, a fixed fallback label is shown instead of the name and colour.
            Text(yarn?.let { "${it.name} \u00b7 ${it.colorName}" } ?: "\u6bdb\u7ebf")
            Text("\u6210\u8272")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ConditionPresets.forEach { preset ->
                    FilterChip(
                        selected = condition == preset,
                        onClick = { viewModel.setCondition(preset) },
                        label = { Text(preset) },
                    )
                }
            }
            // Shares setCondition with the chips, so typing and tapping edit the same value, and
            // any edit that no longer matches a preset deselects every chip.
            OutlinedTextField(
                value = condition,
                onValueChange = viewModel::setCondition,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("\u6210\u8272\u63cf\u8ff0") },
            )
            // Edits to the share text are sent straight to the view model rather than kept
            // locally.
            OutlinedTextField(
                value = shareText,
                onValueChange = viewModel::setShareText,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("\u5206\u4eab\u6587\u6848") },
                minLines = 10,
            )
            OutlinedButton(
                onClick = viewModel::regenerate,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("\u91cd\u65b0\u751f\u6210") }
            Button(
                onClick = viewModel::share,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("\u5206\u4eab") }
        }
    }
}
