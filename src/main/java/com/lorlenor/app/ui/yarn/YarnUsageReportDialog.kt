/*
 * Shows which projects use one yarn. Rows load once per yarnId, off the main thread, through
 * loadYarnUsageRows. That function takes one snapshot of the project photo map and pairs each
 * distinct project that uses the yarn with its photo paths. While the state is null a placeholder
 * shows, and an empty result shows a separate message. Otherwise each row renders through
 * YarnUsageProjectBlock, whose title button passes the project id to onOpenProject.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.lorlenor.app.platform.LocalPathImage
import com.lorlenor.shared.domain.repository.ProjectRepository
import com.lorlenor.shared.domain.repository.YarnRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/**
 * Reverse yarn view: for the given yarn, which projects use it,
 * with status, progress, satisfaction, and photos.
 */
@Composable
fun YarnUsageReportDialog(
    yarnId: String,
    yarnName: String,
    onDismiss: () -> Unit,
    onOpenProject: (String) -> Unit,
) {
    // Both repositories are resolved from the Koin container at composition time.
    val yarnRepo = koinInject<YarnRepository>()
    val projectRepo = koinInject<ProjectRepository>()

    // Keyed on yarnId so that a different yarn resets the state to null rather than briefly
    // showing the previous yarn's rows; null means not yet loaded, unlike an empty list.
    var rows by remember(yarnId) { mutableStateOf<List<YarnUsageRow>?>(null) }
    // Restarts when yarnId changes and cancels any load still running for the old id; the result
    // is assigned after withContext returns to the effect's own context.
    LaunchedEffect(yarnId) {
        rows = withContext(Dispatchers.Default) {
            loadYarnUsageRows(yarnRepo, yarnId, projectRepo)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("用这团毛线") },
        text = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    yarnName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Copied into a local so the when branches can smart-cast the delegated state.
                val list = rows
                when {
                    list == null -> Text("加载中…", style = MaterialTheme.typography.bodySmall)
                    list.isEmpty() -> Text("还没有项目使用这团毛线", style = MaterialTheme.typography.bodyMedium)
                    else -> LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(360.dp),
                    ) {
                        // Items are keyed by project id; loadYarnUsageRows drops repeated ids,
                        // which LazyColumn would otherwise reject as duplicate keys.
                        items(list, key = { it.project.id }) { row ->
                            YarnUsageProjectBlock(row = row, onOpen = { onOpenProject(row.project.id) })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
    )
}

/**
 * Renders one project as a name button that calls onOpen, a status and percent line, a progress
 * bar, a star rating and an optional photo strip.
 */
@Composable
private fun YarnUsageProjectBlock(
    row: YarnUsageRow,
    onOpen: () -> Unit,
) {
    val p = row.project
    // Missing progress counts as 0 and other values are clamped, e.g. 130 shows 100% and -5 shows
    // 0%, so the label and the bar always agree.
    val pct = p.progressPercent?.coerceIn(0, 100) ?: 0
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TextButton(onClick = onOpen) {
            Text(p.name, style = MaterialTheme.typography.titleSmall)
        }
        Text(
            "${p.status.labelZh()} · $pct%",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Maps the clamped 0..100 onto 0f..1f, e.g. 45 gives 0.45.
        LinearProgressIndicator(progress = pct / 100f, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("满意度", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            val stars = p.satisfactionStars
            // Null, zero or negative ratings show the unrated label instead of stars.
            if (stars != null && stars > 0) {
                Row(Modifier.padding(start = 6.dp), verticalAlignment = Alignment.Top) {
                    // Always draws five icons and fills the first `stars` of them, e.g. 3 gives
                    // three filled and two outlined; any value above 5 fills all five.
                    repeat(5) { i ->
                        val filled = i < stars
                        Icon(
                            imageVector = if (filled) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                Text("  未评", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The photo strip is omitted entirely when the project has no photos.
        if (row.photos.isNotEmpty()) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Thumbnails scroll horizontally as 64dp cropped tiles, each requested at a decode
                // size of 160 px.
                row.photos.forEach { path ->
                    LocalPathImage(
                        path,
                        Modifier
                            .width(64.dp)
                            .height(64.dp),
                        null,
                        ContentScale.Crop,
                        decodeSizePx = 160,
                    )
                }
            }
        }
    }
}

/** Projects that use the yarn, each with its list photos. */
internal suspend fun loadYarnUsageRows(
    yarnRepo: YarnRepository,
    yarnId: String,
    projectRepo: ProjectRepository,
): List<YarnUsageRow> {
    // first() takes only the current emission of the photo flow, so later photo changes do not
    // reach an open dialog; the map is looked up by project id.
    val photos = projectRepo.observeListPhotos().first()
    // distinctBy keeps the first occurrence of each project id, and a project with no photo entry
    // gets an empty list.
    return yarnRepo.projectsUsingYarn(yarnId).distinctBy { it.id }
        .map { YarnUsageRow(it, photos[it.id].orEmpty()) }
}
