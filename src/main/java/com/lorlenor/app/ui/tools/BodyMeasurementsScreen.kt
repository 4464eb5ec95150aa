/*
 * Renders the body-measurement editor entirely from BodyMeasurementsViewModel state. The screen
 * has a scrolling row of profile chips, a name field, a diagram chosen by the form's templateId,
 * one text field per entry in BodyForm.fieldDefs, and a row of save, restore and delete buttons.
 * Six flows are collected with lifecycle awareness. Every edit is sent straight back to the view
 * model, so this composable keeps no form data of its own. A template dialog appears whenever
 * showTemplatePicker is true, and it reports the chosen template id through onTemplatePicked.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel

/** 身材尺寸：多份档案、模板、逐项录入、保存与删除。 */
@Composable
fun BodyMeasurementsScreen(
    navController: NavHostController,
    viewModel: BodyMeasurementsViewModel = koinViewModel(),
) {
    val profiles by viewModel.profiles.collectAsStateWithLifecycle()
    val selectedId by viewModel.selectedId.collectAsStateWithLifecycle()
    val form by viewModel.form.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val showPicker by viewModel.showTemplatePicker.collectAsStateWithLifecycle()
    val nameError by viewModel.nameError.collectAsStateWithLifecycle()
    // Each callback object is remembered with the view model as its key. Recomposition therefore
    // reuses the same instance, and a new one is built only if a different view model is supplied.
    val onSave = remember(viewModel) { BodyMeasurementsSave(viewModel) }
    val onSetName = remember(viewModel) { BodyMeasurementsSetName(viewModel) }
    val onDelete = remember(viewModel) { BodyMeasurementsDeleteProfile(viewModel) }
    val onAdd = remember(viewModel) { BodyMeasurementsOpenTemplatePicker(viewModel) }

    Scaffold(
        topBar = {
            CompactSubTopBar("身材尺寸", onBack = { navController.popBackStack() }) {
                TextButton(onClick = { navController.navigate("tools/ease") }) { Text("放松度") }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The profile chips and the trailing "+ 新档案" button share one horizontally scrolling
            // row, so many profiles never wrap.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected when its id equals selectedId. A profile with a blank name
                // shows "未命名" instead of an empty chip.
                profiles.forEach { p ->
                    FilterChip(
                        selected = p.id == selectedId,
                        onClick = { viewModel.selectProfile(p.id) },
                        label = { Text(p.name.ifBlank { "未命名" }) },
                    )
                }
                TextButton(onClick = onAdd) { Text("+ 新档案") }
            }
            // The message line takes space only while the view model holds a non-null message.
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
            // The field always shows form.name, and its error state is driven only by the
            // nameError flow, not checked here.
            OutlinedTextField(
                value = form.name,
                onValueChange = onSetName,
                label = { Text("档案名称") },
                isError = nameError,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            BodyMeasurementDiagram(form.templateId)
            // The list of measurement fields comes entirely from fieldDefs, so adding a definition
            // adds a field with no change to this screen. Each keystroke hands the view model a
            // lambda that applies that field's setter to the current form with the raw text. The
            // decimal keyboard only affects which keyboard appears and does not validate the text.
            BodyForm.fieldDefs.forEach { def ->
                OutlinedTextField(
                    value = def.getter(form),
                    onValueChange = { v -> viewModel.update { def.setter(it, v) } },
                    label = { Text("${def.label} cm") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onSave) { Text("保存") }
                // Opens the same template dialog as the add button, but in Apply mode. What a
                // later pick does is therefore decided by the mode the view model holds.
                OutlinedButton(onClick = { viewModel.openTemplatePicker(BodyMeasurementsViewModel.TemplatePickerMode.Apply) }) {
                    Text("恢复模板")
                }
                OutlinedButton(onClick = onDelete) { Text("删除") }
            }
        }
    }
    // The dialog is drawn after the Scaffold, so it sits above the screen. Both dismissal and the
    // cancel button call dismissTemplatePicker.
    if (showPicker) {
        AlertDialog(
            onDismissRequest = viewModel::dismissTemplatePicker,
            title = { Text("选择模板") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Each group title is followed by one button per template in that group.
                    // Tapping a button passes only the template's id to the view model.
                    viewModel.templateGroups.forEach { (group, templates) ->
                        Text(group, style = MaterialTheme.typography.titleSmall)
                        templates.forEach { t ->
                            TextButton(onClick = { viewModel.onTemplatePicked(t.id) }) { Text(t.label) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::dismissTemplatePicker) { Text("取消") } },
        )
    }
}
