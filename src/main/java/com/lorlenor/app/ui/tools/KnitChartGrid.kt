/*
 * Renders a parsed knit chart as a horizontally scrollable grid of Canvas-drawn cells, plus a
 * fixed text legend of the symbols. KnitChartGrid gets rows from displayRows and first draws a
 * header numbered from the right. For each row it walks the cells left to right, merging runs of
 * one cable stitch into a single wide box through visualSpan, pads short rows with no-stitch cells
 * up to the chart width, and ends the row with its label. ChartCellBox picks the cell background
 * and passes the box rectangle to drawChartSymbol, which sizes every mark from that rectangle.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorlenor.shared.domain.model.ChartCell
import com.lorlenor.shared.domain.model.ChartStitch
import com.lorlenor.shared.domain.model.KnitChart
import com.lorlenor.shared.domain.model.displayRows

/**
 * 阅读解析后的编织图：每行一排方格（含无针格），整体可水平滚动。
 * 每格由 Compose Canvas 绘制织图符号。
 */
@Composable
fun KnitChartGrid(
    chart: KnitChart,
    modifier: Modifier = Modifier,
    cellSize: Dp = 28.dp,
) {
    // Rows are recomputed only when the chart key changes, not on every recomposition.
    val rows = remember(chart) { chart.displayRows() }
    val cols = chart.width
    // An empty chart shows a message and returns early, so no header or rows are composed for it.
    if (rows.isEmpty() || cols <= 0) {
        Text("没有可显示的图表", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }

    // Theme colours are resolved once here and passed down to every cell; the issue and repeat
    // tints use low alpha so grid lines and symbols stay visible through them.
    val gridColor = MaterialTheme.colorScheme.outline
    val issueBg = MaterialTheme.colorScheme.error.copy(alpha = 0.12f)
    val repeatBg = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
    val noStitchBg = MaterialTheme.colorScheme.surfaceVariant
    val symbolColor = MaterialTheme.colorScheme.onSurface

    // The scroll wraps the whole column, so the header and all rows move together and stay
    // aligned.
    Column(modifier = modifier.horizontalScroll(rememberScrollState())) {
        // 顶部：格号（从右往左编号）+ 右侧行编号列占位
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Numbers run right to left: with cols = 5, i = 0 shows 5 and i = 4 shows 1, so column
            // 1 is the rightmost cell.
            repeat(cols) { i ->
                Text(
                    text = (cols - i).toString(),
                    modifier = Modifier.width(cellSize),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // This spacer has the same width as the row label column below, keeping the header as
            // wide as each row.
            Box(Modifier.width(cellSize * 1.3f)) // 行编号占位
        }

        for (row in rows) {
            // A row with any issue gets the error tint behind all of it, including padding cells
            // and the label.
            val bg = if (row.issues.isNotEmpty()) issueBg else Color.Transparent
            Row(
                modifier = Modifier.background(bg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val active = row.cellsLeftToRight
                var i = 0
                // The index advances by span, so a cable is drawn once as one box; for [C4F, C4F,
                // C4F, C4F, Knit], i goes 0 (span 4), then 4 (span 1), then 5 and stops.
                while (i < active.size) {
                    val stitch = active[i].stitch
                    val span = visualSpan(active, i)
                    // The repeat tint of a merged box comes from its first cell only.
                    val inRegion = active[i].inRepeat
                    ChartCellBox(
                        stitch = stitch,
                        span = span,
                        cellSize = cellSize,
                        inRegion = inRegion,
                        gridColor = gridColor,
                        repeatBg = repeatBg,
                        noStitchBg = noStitchBg,
                        symbolColor = symbolColor,
                    )
                    i += span
                }
                // 格数不足时用无针格补齐
                val penult = active.size
                // Padding counts cells, not boxes, so the row totals cols cells; if a row has more
                // cells than cols, the count is negative and repeat adds nothing.
                repeat(cols - penult) {
                    ChartCellBox(
                        stitch = ChartStitch.NoStitch,
                        span = 1,
                        cellSize = cellSize,
                        inRegion = false,
                        gridColor = gridColor,
                        repeatBg = repeatBg,
                        noStitchBg = noStitchBg,
                        symbolColor = symbolColor,
                    )
                }
                Text(
                    text = row.label,
                    modifier = Modifier.width(cellSize * 1.3f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** 可视化符号图例。 */
@Composable
fun ChartSymbolLegend(modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text("符号说明", style = MaterialTheme.typography.titleSmall)
        Text(
            "空格=下针 · 点=上针 · ○=空加针 · /=两针并一 · \\=滑滑并 · ∧=挑加针 · —=滑针 · 灰格=无针 · 斜线组=绞花",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ChartCellBox(
    stitch: ChartStitch,
    span: Int,
    cellSize: Dp,
    inRegion: Boolean,
    gridColor: Color,
    repeatBg: Color,
    noStitchBg: Color,
    symbolColor: Color,
) {
    // A no-stitch cell keeps its grey even inside a repeat region.
    val bg = when {
        stitch == ChartStitch.NoStitch -> noStitchBg
        inRegion -> repeatBg
        else -> Color.Transparent
    }
    // Width is cellSize times span, and the border wraps the whole box, so a merged cable has no
    // inner grid lines.
    val boxModifier = Modifier
        .size(cellSize * span, cellSize)
        .background(bg)
        .border(1.dp, gridColor)
    Canvas(modifier = boxModifier) {
        drawChartSymbol(stitch, 0f, 0f, size.width, size.height, symbolColor)
    }
}

/** 绞花针在左到右格序中占连续相同针法的格数；其余为 1。 */
fun visualSpan(cells: List<ChartCell>, start: Int): Int {
    val stitch = cells[start].stitch
    // Only cable stitches merge; each other stitch always has span 1.
    if (!stitch.isCable) return 1
    var span = 1
    // The run is not cut at any fixed width: eight C4F cells in a row give span 8.
    while (start + span < cells.size && cells[start + span].stitch == stitch) span++
    return span
}

/** 在 (left,top,width,height) 矩形内绘制织图符号。 */
fun DrawScope.drawChartSymbol(
    stitch: ChartStitch,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    color: Color,
) {
    // Padding is 18% of the shorter side, so a 112×28 cable box gets 5.04 px on every side, the
    // same as a 28×28 cell.
    val pad = minOf(width, height) * 0.18f
    val l = left + pad
    val t = top + pad
    val r = left + width - pad
    val b = top + height - pad
    // The centre uses the full rectangle, not the padded one.
    val cx = left + width / 2f
    val cy = top + height / 2f
    // Stroke width follows the height (8%) but never drops below 1.6 px on small cells.
    val sw = (height * 0.08f).coerceAtLeast(1.6f)
    val stroke = Stroke(width = sw)
    when (stitch) {
        ChartStitch.Knit, ChartStitch.NoStitch -> Unit // 下针=空格；无针由背景表示
        ChartStitch.Purl -> drawCircle(color, radius = height * 0.12f, center = Offset(cx, cy))
        ChartStitch.YarnOver -> drawCircle(color, radius = height * 0.22f, center = Offset(cx, cy), style = stroke)
        ChartStitch.K2tog, ChartStitch.K3tog -> {
            // 右上到左下的斜线（并针）
            drawLine(color, Offset(r, t), Offset(l, b), strokeWidth = sw)
            if (stitch == ChartStitch.K3tog) {
                // K3tog adds a thinner line from the top centre to the same bottom-left point,
                // making two converging strokes.
                drawLine(color, Offset(cx, t), Offset(l, b), strokeWidth = sw * 0.8f)
            }
        }
        ChartStitch.Ssk -> drawLine(color, Offset(l, t), Offset(r, b), strokeWidth = sw)
        ChartStitch.M1 -> {
            val path = Path().apply {
                // An open caret: up from bottom-left to the top centre and back down to
                // bottom-right.
                moveTo(l, b); lineTo(cx, t); lineTo(r, b)
            }
            drawPath(path, color, style = stroke)
        }
        ChartStitch.Sl1 -> drawLine(color, Offset(l, cy), Offset(r, cy), strokeWidth = sw)
        ChartStitch.Ktbl -> {
            drawLine(color, Offset(l, b), Offset(r, b), strokeWidth = sw)
            // The vertical stroke starts a little below the padded top.
            drawLine(color, Offset(cx, t + pad * 0.2f), Offset(cx, b), strokeWidth = sw * 0.8f)
        }
        ChartStitch.Ptbl -> {
            drawCircle(color, radius = height * 0.10f, center = Offset(cx, cy - pad * 0.3f))
            drawLine(color, Offset(l, b), Offset(r, b), strokeWidth = sw)
        }
        ChartStitch.C4F -> {
            // 右上到左下的两条斜线
            drawLine(color, Offset(left + width * 0.8f, t), Offset(left + width * 0.2f, b), strokeWidth = sw)
            drawLine(color, Offset(left + width * 0.65f, t), Offset(left + width * 0.35f, b), strokeWidth = sw)
        }
        ChartStitch.C4B -> {
            // Mirror of C4F: both lines slope from top-left down to bottom-right.
            drawLine(color, Offset(left + width * 0.2f, t), Offset(left + width * 0.8f, b), strokeWidth = sw)
            drawLine(color, Offset(left + width * 0.35f, t), Offset(left + width * 0.65f, b), strokeWidth = sw)
        }
        ChartStitch.Unknown -> {
            // 未知针法：画叉
            drawLine(color, Offset(l, t), Offset(r, b), strokeWidth = sw)
            drawLine(color, Offset(r, t), Offset(l, b), strokeWidth = sw)
        }
    }
}
