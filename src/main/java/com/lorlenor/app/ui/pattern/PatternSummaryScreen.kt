/*
 * Shows an editable summary form for one pattern, backed by a view model that Koin builds with the
 * pattern id. The screen collects four view-model flows: form, pattern, saved and error. Each
 * field edit goes through viewModel.update with a copied form, so the view model keeps the form
 * state, and the dropdown's open flag is the only local UI state. The button calls save, and once
 * saved turns true the effect pops this screen off the back stack.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.MentionTextField
import com.lorlenor.app.ui.util.labelZh
import com.lorlenor.shared.domain.model.YarnWeight
import androidx.compose.runtime.LaunchedEffect
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * 全屏结构化总结编辑：针法标签、结构要点、纱线需求。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatternSummaryScreen(
    navController: NavHostController,
    patternId: String,
) {
    // parametersOf hands patternId to the view model's constructor when Koin creates it. Later
    // recompositions get the same instance back from the view-model store rather than a new one.
    val viewModel: PatternSummaryViewModel = koinViewModel { parametersOf(patternId) }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, and the
    // by delegation re-reads the current value on each recomposition.
    val form by viewModel.form.collectAsStateWithLifecycle()
    val pattern by viewModel.pattern.collectAsStateWithLifecycle()
    val saved by viewModel.saved.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    // Held with plain remember, so the menu's open state does not survive a configuration change.
    var weightExpanded by remember { mutableStateOf(false) }

    // Keyed on saved, so the effect runs on first composition and again each time the flag
    // changes. A false value does nothing, and a true value pops the screen.
    LaunchedEffect(saved) {
        if (saved) navController.popBackStack()
    }

    // The zero contentWindowInsets keep the Scaffold from adding system-bar padding, so
    // innerPadding only covers the top bar.
    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = pattern?.title?.let { "$it · 总结" } ?: "图解总结",
                onBack = { navController.popBackStack() },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("针法与结构", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = form.stitchTags,
                onValueChange = { v -> viewModel.update { it.copy(stitchTags = v) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("针法关键词（如 搓绳针、变换针）") },
            )
            MentionTextField(
                value = form.structureNotes,
                onValueChange = { v -> viewModel.update { it.copy(structureNotes = v) } },
                label = { Text("纱圈与片织结构要点") },
                minLines = 3,
            )

            Text("纱线需求", style = MaterialTheme.typography.titleMedium)
            ExposedDropdownMenuBox(
                expanded = weightExpanded,
                onExpandedChange = { weightExpanded = it },
            ) {
                // The field is read-only with a no-op onValueChange, so it only displays the
                // selection. A null yarnWeight shows the unselected label, and menuAnchor ties the
                // field to the menu's position and toggling.
                OutlinedTextField(
                    value = form.yarnWeight?.labelZh() ?: "未选",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("线重") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = weightExpanded) },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                )
                ExposedDropdownMenu(
                    expanded = weightExpanded,
                    onDismissRequest = { weightExpanded = false },
                ) {
                    // This item sets the weight back to null. The entries added below each set one
                    // YarnWeight.
                    DropdownMenuItem(
                        text = { Text("未选") },
                        onClick = {
                            viewModel.update { it.copy(yarnWeight = null) }
                            weightExpanded = false
                        },
                    )
                    // Adds one item per YarnWeight entry in declaration order, each labeled with
                    // labelZh. Every click stores its entry and closes the menu.
                    YarnWeight.entries.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.labelZh()) },
                            onClick = {
                                viewModel.update { it.copy(yarnWeight = item) }
                                weightExpanded = false
                            },
                        )
                    }
                }
            }
            OutlinedTextField(
                value = form.fiberKeywords,
                onValueChange = { v -> viewModel.update { it.copy(fiberKeywords = v) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("成分关键词（如 羊毛70% 锦纶30%）") },
            )
            // The filter keeps only digits and dots before the update, so typing "50g" stores "50"
            // and "12.5 g" stores "12.5". The value stays a string in the form.
            OutlinedTextField(
                value = form.gramsApprox,
                onValueChange = { v ->
                    viewModel.update { it.copy(gramsApprox = v.filter { ch -> ch.isDigit() || ch == '.' }) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("约克数（可选）") },
            )
            OutlinedTextField(
                value = form.colorHint,
                onValueChange = { v -> viewModel.update { it.copy(colorHint = v) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("颜色提示（可选）") },
            )

            // orEmpty is used below because a delegated property cannot be smart-cast after this
            // null check.
            if (error != null) {
                Text(
                    text = error.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // save is passed as a method reference. The screen does not navigate here and leaves
            // only when the saved effect fires.
            Button(
                onClick = viewModel::save,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) { Text("保存总结") }
        }
    }
}
