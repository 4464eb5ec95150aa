/*
 * Shows a yarn library summary in a scrollable dialog. Each summary field becomes a
 * label-and-value pair through SummaryLine, with fallback text when a value is null, zero or
 * empty. Fiber counts feed a ring chart with a legend, and both index PieColors by slice position
 * so each swatch matches its arc. formatGrams and round1 turn the gram total into display text.
 * Both the close button and a dismiss request call onDismiss.
 */
package com.lorlenor.app.ui.yarn

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import com.lorlenor.shared.domain.service.YarnFiberSlice
import com.lorlenor.shared.domain.service.YarnLibrarySummary

/**
 * Slice palette, indexed by slice position modulo its eight entries, so a ninth slice reuses the
 * first color and the chart and legend stay in step.
 */
private val PieColors = listOf(
    Color(0xFF5B8C3E),
    Color(0xFF1E4DB7),
    Color(0xFFC41E3A),
    Color(0xFFE07A2F),
    Color(0xFF6B3FA0),
    Color(0xFF5C3A21),
    Color(0xFF2AA8A8),
    Color(0xFF8A8A8A),
)

@Composable
fun YarnLibrarySummaryDialog(
    summary: YarnLibrarySummary,
    onDismiss: () -> Unit,
) {
    // The fixed 420dp height with vertical scrolling keeps the dialog the same size however many
    // lines appear.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text("线材库汇总") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SummaryLine("库存色号", "${summary.skeinCount} 件")
                SummaryLine("产品款数", "${summary.productCount} 款")
                // A total of zero or below is shown as not filled in rather than as 0 g.
                SummaryLine(
                    "总重量",
                    if (summary.totalGrams <= 0.0) "未填写" else formatGrams(summary.totalGrams),
                )
                SummaryLine(
                    "估算花费",
                    summary.totalSpendYuan?.let {
                        // Drops the decimal part for whole amounts: 35.0 prints as 35, while 35.5
                        // stays 35.5.
                        val whole = if (it == it.toInt().toDouble()) "${it.toInt()}" else "$it"
                        "约 $whole 元（${summary.spendKnownCount} 件有价）"
                    } ?: "暂无价格信息",
                )
                SummaryLine("最多材质", summary.topFiber ?: "—")
                SummaryLine("最贵单价", summary.mostExpensiveLabel ?: "—")
                SummaryLine("最多色系", summary.topColorFamily ?: "—")
                SummaryLine("用得最多", summary.mostUsedLabel ?: "暂无项目关联")
                // An empty favorites list falls back to a placeholder; otherwise the names are
                // joined with a full-width semicolon.
                SummaryLine(
                    "最喜欢",
                    summary.favorites.takeIf { it.isNotEmpty() }?.joinToString("；") ?: "尚未标记喜欢",
                )
                // A single fiber kind would fill the whole circle, so the chart and its heading
                // are drawn only with two or more slices.
                if (summary.fiberSlices.size >= 2) {
                    Text(
                        text = "材质分布",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    FiberPieChart(
                        slices = summary.fiberSlices,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                    )
                }
            }
        },
    )
}

/**
 * Places the label above its value, with the label in the muted variant color.
 */
@Composable
private fun SummaryLine(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun FiberPieChart(
    slices: List<YarnFiberSlice>,
    modifier: Modifier = Modifier,
) {
    // coerceAtLeast(1) avoids dividing by zero when every count is zero; each sweep then becomes
    // 0, and only the minimum sweep is drawn.
    val total = slices.sumOf { it.count }.coerceAtLeast(1)
    // (startAngle, sweepAngle, color) per slice, starting at 12 o'clock
    val arcData = remember(slices) {
        var startAngle = -90f
        // Recomputed only when slices changes. startAngle accumulates inside the map, so each arc
        // begins where the previous one ended. For example, with counts 3 and 1 the total is 4:
        // the first arc starts at -90 and sweeps 270, and the second starts at 180 and sweeps 90.
        slices.mapIndexed { index, slice ->
            val sweep = slice.count * 360f / total
            val triple = Triple(startAngle, sweep, PieColors[index % PieColors.size])
            startAngle += sweep
            triple
        }
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arcs use the largest square centered in the canvas, so slices stay circular if width
        // and height differ. A near-white disc at 28% of the diameter turns the pie into a ring,
        // and a faint 1dp stroke outlines the edge.
        Canvas(
            modifier = Modifier.size(120.dp),
            onDraw = {
                val diameter = minOf(size.width, size.height)
                val arcOffset = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
                val arcSize = Size(diameter, diameter)
                arcData.forEach { (start, sweep, color) ->
                    // Minimum sweep keeps very small slices visible
                    drawArc(
                        color = color,
                        startAngle = start,
                        sweepAngle = sweep.coerceAtLeast(0.5f),
                        useCenter = true,
                        topLeft = arcOffset,
                        size = arcSize,
                    )
                }
                drawCircle(
                    color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.92f),
                    radius = diameter * 0.28f,
                    center = Offset(size.width / 2f, size.height / 2f),
                )
                drawCircle(
                    color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.08f),
                    radius = diameter / 2f,
                    center = Offset(size.width / 2f, size.height / 2f),
                    style = Stroke(width = 1.dp.toPx()),
                )
            },
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Legend rows follow slice order and use the same palette index as the arcs.
            slices.forEachIndexed { index, slice ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(PieColors[index % PieColors.size], CircleShape),
                    )
                    Text(
                        text = "${slice.label} ${slice.count}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Below 1000 g, shows whole grams only. From 1000 g, shows kilograms to one decimal plus truncated
 * grams, so 1234.7 becomes "1.2 kg（1234 g）".
 */
private fun formatGrams(g: Double): String {
    val kg = g / 1000.0
    return if (kg >= 1.0) {
        "${round1(kg)} kg（${g.toInt()} g）"
    } else {
        "${g.toInt()} g"
    }
}

/**
 * Rounds tenths with kotlin.math.round, where ties go to the even value, and drops a trailing .0.
 * For example, 2.96 gives 3 and 2.94 gives 2.9.
 */
private fun round1(v: Double): String {
    val r = kotlin.math.round(v * 10.0) / 10.0
    return if (r == r.toInt().toDouble()) "${r.toInt()}" else "$r"
}
