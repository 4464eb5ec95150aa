/*
 * Shows a project's check-in timeline, oldest first, and lets the user add, edit or delete entries
 * through one editor dialog. The view model is created per project id and supplies the project and
 * its entries as lifecycle-aware state, and it is refreshed whenever the screen resumes.
 * Remembered draft variables hold the dialog's fields: openEditor fills them from an entry or from
 * defaults, and saving passes them to addOrUpdate. A null editing entry means the draft is a new
 * check-in. ProjectTimelinePanel only shows a hint text.
 */
package com.lorlenor.app.ui.project

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.RefreshOnResume
import com.lorlenor.app.ui.components.rememberMarkedImageAddLaunchers
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import com.lorlenor.shared.platform.currentTimeMillis
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

@Composable
fun ProjectTimelineScreen(
    navController: NavHostController,
    projectId: String
) {
    // Passing projectId through Koin parameters ties this view model instance to the one project.
    val viewModel: ProjectTimelineViewModel = koinViewModel(parameters = { parametersOf(projectId) })
    val project by viewModel.project.collectAsStateWithLifecycle()
    val entries by viewModel.entries.collectAsStateWithLifecycle()
    // Sorting is redone only when the entries list changes, and the ascending order makes the
    // first element the earliest check-in.
    val ordered = remember(entries) { entries.sortedBy { it.entryAt } }

    RefreshOnResume { viewModel.refresh() }

    // While editing is null the dialog creates an entry; otherwise its id is sent so the existing
    // entry is updated.
    var editing by remember { mutableStateOf<ProjectTimelineEntry?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var noteDraft by remember { mutableStateOf("") }
    var progressSlider by remember { mutableFloatStateOf(0f) }
    var entryAtDraft by remember { mutableLongStateOf(currentTimeMillis()) }
    var photoDraft by remember { mutableStateOf<List<String>>(emptyList()) }
    // Picked and marked-up images are copied into the app's project folder before they join the
    // draft, since a skipped image is still a content URI.
    val addImageLaunchers = rememberMarkedImageAddLaunchers { uris ->
        viewModel.importPhotos(uris) { paths -> photoDraft = photoDraft + paths }
    }

    // For a new entry the progress starts from the project's current percent, or 0 without a
    // project, and is clamped to 0..100 (130 becomes 100). The date defaults to now, and the photo
    // list starts empty.
    fun openEditor(entry: ProjectTimelineEntry?) {
        editing = entry
        noteDraft = entry?.note.orEmpty()
        val p = entry?.progressPercent ?: (project?.progressPercent ?: 0)
        progressSlider = p.coerceIn(0, 100).toFloat()
        entryAtDraft = entry?.entryAt ?: currentTimeMillis()
        photoDraft = entry?.imagePaths.orEmpty()
        showAdd = true
    }

    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = project?.let { "${it.name} · 打卡" } ?: "项目打卡",
                onBack = { navController.popBackStack() }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("打卡", style = MaterialTheme.typography.titleMedium)
                // A null argument opens a blank draft for a new check-in.
                TextButton(onClick = { openEditor(null) }) { Text("添加打卡") }
            }
            if (ordered.isEmpty()) {
                Text("暂无打卡", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Each card's day label counts from the earliest saved entry, so deleting that
                // entry shifts every other label.
                val projectStart = ordered.first().entryAt
                ordered.forEach { entry ->
                    CheckInCard(
                        entry = entry,
                        dayLabel = ProjectDetailViewModel.checkInDayLabel(projectStart, entry.entryAt),
                        navController = navController,
                        onEdit = { openEditor(entry) },
                        onDelete = { viewModel.delete(entry.id) }
                    )
                }
            }
        }
    }

    // The dialog is hidden while image markup is active, but the drafts stay in remembered state,
    // so it reopens with the same fields once markup ends.
    if (showAdd && !addImageLaunchers.isMarkupActive) {
        // Day label counts from the earliest entry, taking the draft's own date into account.
        val projectStart = (entries.filter { it.id != editing?.id }.map { it.entryAt } + entryAtDraft)
            .minOrNull() ?: entryAtDraft
        // The edited entry's stored date is left out so its draft date counts instead. With
        // entries on days 1 and 5, moving the day-1 entry to day 7 makes day 5 the start. On save
        // the slider value is truncated, so 42.7 is stored as 42, and the dialog closes without
        // waiting for the save to finish.
        CheckInEditorDialog(
            isNew = editing == null,
            noteDraft = noteDraft,
            onNoteChange = { noteDraft = it },
            progressSlider = progressSlider,
            onProgressChange = { progressSlider = it },
            entryAtDraft = entryAtDraft,
            onEntryAtChange = { entryAtDraft = it },
            dayLabel = ProjectDetailViewModel.checkInDayLabel(projectStart, entryAtDraft),
            photoDraft = photoDraft,
            onRemovePhoto = { path -> photoDraft = photoDraft - path },
            onAddFromGallery = addImageLaunchers.fromGallery,
            onAddFromCamera = addImageLaunchers.fromCamera,
            onSave = {
                viewModel.addOrUpdate(
                    id = editing?.id,
                    note = noteDraft,
                    progressPercent = progressSlider.toInt(),
                    imagePaths = photoDraft,
                    entryAt = entryAtDraft
                )
                showAdd = false
            },
            onDismiss = { showAdd = false }
        )
    }
}

/**
 * Renders only a fixed hint asking the user to open project details, padded by 8dp inside the
 * given modifier.
 */
@Composable
fun ProjectTimelinePanel(
    projectId: String,
    navController: NavHostController? = null,
    modifier: Modifier = Modifier
) {
    Text(
        "请打开项目详情查看打卡",
        modifier = modifier.padding(8.dp),
        style = MaterialTheme.typography.bodyMedium
    )
}
