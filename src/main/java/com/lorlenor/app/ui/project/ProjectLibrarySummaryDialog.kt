/*
 * Shows a read-only dialog of project statistics taken from a ProjectLibrarySummary. It has six
 * label/value lines and then one horizontal bar per status slice. The only thing computed here is
 * the width of each bar. Any null value falls back to a dash. The close button and an outside
 * dismissal both call the same onDismiss, and the dialog keeps no state except its scroll
 * position.
 */
package com.lorlenor.app.ui.project

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlenor.shared.domain.service.ProjectLibrarySummary

/** 项目小结：数量、平均进度、最多的款式/人群/颜色、最耗时项目与状态分布。 */
@Composable
fun ProjectLibrarySummaryDialog(
    summary: ProjectLibrarySummary,
    onDismiss: () -> Unit,
) {
    // The text Column is capped at 420dp and scrolls, so a long status list scrolls inside the
    // dialog instead of making it taller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text("项目小结") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SummaryLine("项目总数", "${summary.totalCount} 个")
                // A null average shows "—"; otherwise the number gets a percent sign, so 37 is
                // shown as "37%".
                SummaryLine("平均进度", summary.avgProgress?.let { "$it%" } ?: "—")
                SummaryLine("最多款式", summary.topStyle ?: "—")
                SummaryLine("最多适用", summary.topAudience ?: "—")
                SummaryLine("最多颜色", summary.topColor ?: "—")
                SummaryLine("用时最长", summary.mostTimeLabel ?: "—")
                Text(
                    "状态分布",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // Each bar's length is its share of all projects; the floor of 1 avoids a
                // division by zero when there are none.
                val total = summary.totalCount.coerceAtLeast(1)
                // Each slice becomes one row, in the order statusSlices gives. The label is held
                // to a fixed 72dp width so that every bar starts at the same x position.
                summary.statusSlices.forEach { slice ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${slice.label} ${slice.count}",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.width(72.dp),
                        )
                        // The outer Box takes all width left after the label and is 10dp high. The
                        // inner Box fills a fraction of it equal to count / total. For example, 3
                        // of 12 projects gives 0.25, which is a quarter of the track. With no
                        // projects, total is 1 and the count is 0, so the bar has zero width.
                        Box(Modifier.weight(1f).height(10.dp)) {
                            Box(
                                Modifier
                                    .fillMaxWidth(slice.count.toFloat() / total)
                                    .fillMaxHeight()
                                    .background(MaterialTheme.colorScheme.primary),
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Stacks a small muted label above its value, giving each statistic two lines rather than one
 * label/value row.
 */
@Composable
private fun SummaryLine(label: String, value: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}
