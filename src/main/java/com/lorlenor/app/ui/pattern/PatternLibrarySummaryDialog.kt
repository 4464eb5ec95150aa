/*
 * Shows a pattern-library summary inside an alert dialog: counts, the most frequent attributes and
 * the favorites, plus a donut chart with a legend when there are at least two style categories.
 * The dialog composable turns summary fields into plain strings for SummaryLine and passes
 * styleSlices to StylePieChart. StylePieChart computes the arc angles once per slices list and
 * hands them to drawPie, which paints them in a Canvas. The chart and the legend both pick colors
 * from PieColors by the same slice index, so their colors match. Both the close button and a
 * dismiss request call onDismiss.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

import com.lorlenor.shared.domain.service.PatternLibrarySummary
import com.lorlenor.shared.domain.service.PatternStatSlice

@Composable
fun PatternLibrarySummaryDialog(
    summary: PatternLibrarySummary,
    onDismiss: () -> Unit
) {
    // The dialog keeps no state of its own, so the caller decides when it is shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text("图库总结") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                SummaryLine("图解总数", "${summary.totalCount} 份")
                SummaryLine(
                    "织过 / 未织",
                    "${summary.knittedCount} 份织过 · ${summary.notKnittedCount} 份未织"
                )
                // A null top value means no winner was computed, and a dash is shown in its place.
                SummaryLine("最多款式", summary.topStyle ?: "—")
                SummaryLine("最多设计师", summary.topDesigner ?: "—")
                SummaryLine("最多季节", summary.topSeason ?: "—")
                SummaryLine("最多难度", summary.topDifficulty ?: "—")
                SummaryLine("最多编织方式", summary.topMethod ?: "—")
                SummaryLine("用得最多", summary.mostUsedLabel ?: "暂无项目关联")
                // Favorites are joined into one string, so any number of them fits in a single
                // line item.
                SummaryLine(
                    "最喜欢",
                    if (summary.favorites.isEmpty()) "尚未标记喜欢" else summary.favorites.joinToString("；")
                )

                // The chart is only shown with two or more slices, since one slice would just draw
                // a full circle.
                if (summary.styleSlices.size >= 2) {
                    Text(
                        "款式分布",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    StylePieChart(
                        slices = summary.styleSlices,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    )
                }
            }
        }
    )
}

@Composable
private fun SummaryLine(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Slices past the eighth reuse colors, because the chart takes index modulo the list size. For
 * example, the ninth slice (index 8) gets the first color.
 */
private val PieColors = listOf(
    Color(0xFF5B8C3E),
    Color(0xFF1E4DB7),
    Color(0xFFC41E3A),
    Color(0xFFE07A2F),
    Color(0xFF6B3FA0),
    Color(0xFF5C3A21),
    Color(0xFF2AA8A8),
    Color(0xFF8A8A8A)
)

@Composable
private fun StylePieChart(
    slices: List<PatternStatSlice>,
    modifier: Modifier = Modifier
) {
    // The floor of 1 means that when every count is zero, each sweep is 0 rather than the NaN that
    // 0/0 would give.
    val total = slices.sumOf { it.count }.coerceAtLeast(1)
    // (start angle, sweep, color) per slice, beginning at the top of the circle
    val arcs = remember(slices) {
        // Example: counts 3 and 1 give a total of 4. The first arc starts at -90 and sweeps 270.
        // The second starts at 180 and sweeps 90, which closes the circle.
        var start = -90f
        buildList {
            slices.forEachIndexed { index, slice ->
                val sweep = 360f * slice.count / total
                add(Triple(start, sweep, PieColors[index % PieColors.size]))
                start += sweep
            }
        }
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Canvas(modifier = Modifier.size(120.dp)) {
            drawPie(arcs)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            slices.forEachIndexed { index, slice ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The legend dot uses the same index-to-color rule as the arcs, so each label
                    // matches its wedge.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(PieColors[index % PieColors.size], CircleShape)
                    )
                    Text(
                        text = "${slice.label} ${slice.count}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawPie(arcs: List<Triple<Float, Float, Color>>) {
    // The pie uses the shorter side of the canvas and is centered, so a non-square canvas still
    // draws a circle.
    val diam = min(size.width, size.height)
    val topLeft = Offset((size.width - diam) / 2f, (size.height - diam) / 2f)
    val sizeRect = Size(diam, diam)
    arcs.forEach { (start, sweep, color) ->
        drawArc(
            color = color,
            startAngle = start,
            sweepAngle = max(sweep, 0.5f),
            useCenter = true,
            topLeft = topLeft,
            size = sizeRect
        )
    }
    // A mostly opaque white disc covering the inner 28% of the diameter turns the pie into a
    // donut.
    drawCircle(
        color = Color.White.copy(alpha = 0.92f),
        radius = diam * 0.28f,
        center = Offset(size.width / 2f, size.height / 2f)
    )
    // A faint 1dp ring is drawn at the full radius to outline the pie edge.
    drawCircle(
        color = Color.Black.copy(alpha = 0.08f),
        radius = diam / 2f,
        center = Offset(size.width / 2f, size.height / 2f),
        style = Stroke(width = 1.dp.toPx())
    )
}
