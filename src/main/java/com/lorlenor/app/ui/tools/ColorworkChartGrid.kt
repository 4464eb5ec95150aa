/*
 * Draws a colorwork chart as a grid of colored cells, with column numbers above it and knitting
 * row numbers to its right. It also draws a palette legend whose swatches select a color index and
 * whose button passes removal to a callback. Both composables only read the chart. The caller owns
 * the selection and removal state: it passes selectedIndex in and receives onSelect and
 * onRemoveSelected events. The grid and the swatch strip each scroll horizontally, so wide charts
 * and long palettes stay reachable.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.shared.domain.model.ColorworkChart

@Composable
fun ColorworkChartGrid(
    chart: ColorworkChart,
    modifier: Modifier = Modifier,
    cellSize: Dp = 12.dp,
) {
    // A chart with no columns or no rows shows a placeholder message instead of an empty grid, and
    // returns before any scroll state is remembered.
    if (chart.columns <= 0 || chart.rowCount <= 0) {
        Text("暂无图表", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    val outline = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
    // The row label column is wider than a cell so that multi-digit numbers fit; with the default
    // 12.dp cells it is 19.2.dp.
    val labelColWidth = cellSize * 1.6f
    Column(
        modifier = modifier.horizontalScroll(rememberScrollState()),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // Column labels count from 1, and a null label renders as empty text so that each cell
            // slot keeps its width.
            repeat(chart.columns) { col ->
                Text(
                    text = colorworkAxisLabel(col + 1, chart.columns) ?: "",
                    modifier = Modifier.width(cellSize),
                    textAlign = TextAlign.Center,
                    fontSize = 9.sp,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // This spacer matches the row label column, so the header row is as wide as the grid
            // rows below it.
            Box(Modifier.width(labelColWidth))
        }
        repeat(chart.rowCount) { rowIndex ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // If the chart's label is not a number, rows are counted from the bottom: with
                // rowCount 10, rowIndex 0 (the top row) becomes 10 and rowIndex 9 becomes 1.
                val rowNum = chart.knittingRowLabel(rowIndex).toIntOrNull()
                    ?: (chart.rowCount - rowIndex)
                // colorAt takes the column first and then the row; each cell gets a faint outline
                // at 35% alpha so neighbouring cells of the same color stay distinct.
                repeat(chart.columns) { col ->
                    Box(
                        modifier = Modifier
                            .size(cellSize)
                            .background(Color(chart.colorAt(col, rowIndex)))
                            .border(0.5.dp, outline),
                    )
                }
                // Uses the same label width as the header spacer, so the row numbers line up in
                // one column.
                Text(
                    text = colorworkAxisLabel(rowNum, chart.rowCount) ?: "",
                    modifier = Modifier.width(labelColWidth),
                    textAlign = TextAlign.Center,
                    fontSize = 9.sp,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
fun ColorworkPaletteLegend(
    chart: ColorworkChart,
    selectedIndex: Int?,
    onSelect: (Int) -> Unit,
    onRemoveSelected: () -> Unit,
    enabled: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("配色", style = MaterialTheme.typography.titleSmall)
        Text(
            "点色块选中，再点「删除选中色」：该色格子会换成剩余配色中最相近的一色",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each swatch is tied to its palette index; when enabled is false, taps on it are
            // ignored.
            chart.palette.forEachIndexed { index, color ->
                val selected = selectedIndex == index
                Column(
                    modifier = Modifier
                        .width(44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = enabled) { onSelect(index) }
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(color))
                            .border(
                                width = if (selected) 3.dp else 1.dp,
                                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                shape = RoundedCornerShape(6.dp),
                            ),
                    )
                    // Swatch numbers are shown 1-based, while onSelect receives the 0-based index.
                    Text(
                        text = "${index + 1}",
                        color = if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // The button stays disabled until a swatch is selected and whenever the palette has only
        // one color, so it can never remove the last color.
        OutlinedButton(
            onClick = onRemoveSelected,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && selectedIndex != null && chart.palette.size > 1,
        ) {
            Text("删除选中色")
        }
    }
}
