/*
 * Shows a gauge-adjustment form for one project and sends every user action to a view model that
 * Koin builds with the project id. Seven flows are collected as Compose state, so each new
 * emission redraws the matching text, field or section. The user can copy gauge values from a
 * linked yarn or type them in, then press a button to compute. The result block and the
 * write-to-notes button appear only once the view model holds a result.
 */
package com.lorlenor.app.ui.project

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

@Composable
fun ProjectAdjustStitchesScreen(navController: NavHostController, projectId: String) {
    // The project id is passed as a Koin parameter, so the view model is created for this
    // particular project.
    val viewModel = koinViewModel<ProjectAdjustStitchesViewModel> { parametersOf(projectId) }
    // Collection stops while the lifecycle is below STARTED and resumes when it returns there.
    val project by viewModel.project.collectAsStateWithLifecycle()
    val yarns by viewModel.yarns.collectAsStateWithLifecycle()
    val body by viewModel.body.collectAsStateWithLifecycle()
    val per10 by viewModel.stitchesPer10.collectAsStateWithLifecycle()
    val rows10 by viewModel.rowsPer10.collectAsStateWithLifecycle()
    val result by viewModel.result.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()

    // Zero content insets mean only the Scaffold's own top-bar padding is applied to the column.
    Scaffold(topBar = { CompactSubTopBar("调针助手", onBack = { navController.popBackStack() }) }
        , contentWindowInsets = WindowInsets(0, 0, 0, 0)) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The project is null until it loads, so a fixed title is shown until then.
            Text(project?.name ?: "项目", style = MaterialTheme.typography.titleMedium)
            // A missing body record, or a missing measurement, is shown as a dash.
            Text("身材：胸围 ${body?.bust ?: "—"}cm · 衣长参考 ${body?.torsoLength ?: "—"}cm",
                style = MaterialTheme.typography.bodyMedium)

            // With no linked yarns, the import row is skipped entirely.
            if (yarns.isNotEmpty()) {
                Text("从关联毛线导入密度", style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    yarns.forEach { yarn ->
                        OutlinedButton(onClick = { viewModel.applyYarnGauge(yarn) }) {
                            Text(yarn.name)
                        }
                    }
                }
            }

            // These fields are controlled: text typed in only appears once the setter updates the
            // flow and it emits the new value.
            OutlinedTextField(
                value = per10, onValueChange = viewModel::setStitchesPer10,
                label = { Text("10cm 内针数") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = rows10, onValueChange = viewModel::setRowsPer10,
                label = { Text("10cm 内行数") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            // The compute call takes no arguments and works from the state the view model already
            // holds.
            Button(onClick = viewModel::compute, modifier = Modifier.fillMaxWidth()) {
                Text("计算起针数")
            }
            // The result block, including the write-notes button, appears only while the result is
            // non-null.
            result?.let { res ->
                Text("目标胸围：${res.targetBustCm} cm")
                Text("目标衣长：${res.targetLengthCm} cm")
                Text("建议针数：${res.suggestedStitches}")
                Text("建议行数：${res.suggestedRows}")
                Text(res.notes, style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = viewModel::writeNotes, modifier = Modifier.fillMaxWidth()) {
                    Text("写入项目备注")
                }
            }
            // A non-null message is shown beneath everything else in the secondary colour.
            message?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        }
    }
}
