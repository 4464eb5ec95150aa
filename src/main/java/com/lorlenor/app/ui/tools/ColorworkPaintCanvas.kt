/*
 * Draws a colorwork chart in two ways and reports which cells a touch paints. One is a flat grid
 * of colored cells with axis numbers; the other is a stockinette-style preview built from per-slot
 * stitch atlases. Both read cellSlots as a row-major array of slot indices, where row 0 is the top
 * row and EMPTY_CELL or an out-of-range index means an unpainted cell. The shared paint gesture
 * divides pointer positions by a cell size in pixels and uses cellsAlongStroke to fill in cells
 * skipped between pointer samples, then passes (column, row) pairs to onPaintCells. Neither view
 * changes cellSlots, so painted cells appear only after the caller applies them and recomposes
 * with new data.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorlenor.app.ui.tools.stockinette.SlotStitchAtlas
import com.lorlenor.app.ui.tools.stockinette.StitchAtlasBuilder
import com.lorlenor.app.ui.tools.stockinette.StockinetteGeom

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Colorwork chart grid with column/row axis numbers.
 * Scrolls horizontally and vertically; paints cells by touch when editable.
 */
@Composable
fun ColorworkEditableChart(
    columns: Int,
    rowCount: Int,
    cellSlots: IntArray,
    slots: List<ColorworkPaintSlot>,
    editable: Boolean,
    onPaintCells: (List<Pair<Int, Int>>) -> Unit,
    modifier: Modifier = Modifier,
    cellSize: Dp = 14.dp,
) {
    // Zero or negative dimensions render nothing, which also keeps the per-cell divisions below
    // away from zero.
    if (columns <= 0 || rowCount <= 0) return
    val outline = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val paperEmpty = Color(ColorworkEditorViewModel.EMPTY_CELL_ARGB)
    // Colors and marker numbers are cached per slots list and share its indices, so one cell's
    // slot index selects both its fill and its marker.
    val slotColors = remember(slots) { slots.map { Color(it.argb) } }
    val markerNos = remember(slots) { slots.map { it.markerNo } }
    val textMeasurer = rememberTextMeasurer()
    val hScroll = rememberScrollState()
    val vScroll = rememberScrollState()

    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val axisW = 18.dp
        val maxW = maxWidth
        // An unbounded height, as inside a vertically scrolling parent, falls back to a 420dp
        // budget; any height is then floored at 120dp.
        val maxH = if (maxHeight == Dp.Infinity || maxHeight == Dp.Unspecified) {
            420.dp
        } else {
            maxHeight
        }.coerceAtLeast(120.dp)

        // The row-label column on the right is gridWeight cells wide, so the width is shared among
        // columns + 1.8 cell units.
        val gridWeight = 1.8f
        // For example, maxW 300dp and 40 columns give (300 - 4) / 41.8 ≈ 7.08dp per cell.
        val byWidth = (maxW - 4.dp) / (columns + gridWeight)
        val byHeight = (maxH - axisW) / rowCount
        // The cell size is the smallest of the requested size and both fits, floored at 5dp. Large
        // charts therefore stop shrinking at that floor and overflow into the scroll containers.
        // With fits of 7.08dp and 10dp and 14dp requested, cells are 7.08dp.
        val cellDp = minOf(cellSize, byWidth, byHeight).coerceIn(5.dp, cellSize)

        val labelColW = cellDp * gridWeight
        val gridW = cellDp * columns
        val gridH = cellDp * rowCount
        val chartW = gridW + labelColW
        val chartH = axisW + gridH

        // This size applies only to the slot markers drawn inside cells; axis numbers use a fixed
        // 9.sp.
        val labelTextSp = when {
            cellDp <= 8.dp -> 6.sp
            cellDp <= 10.dp -> 7.sp
            else -> 9.sp
        }

        // Touch painting is attached only when the chart is editable and has at least one slot.
        // Its cell size comes from the same cellDp that sizes the grid, so touched cells line up
        // with drawn cells.
        val grid = Modifier
            .width(gridW)
            .height(gridH)
            .then(
                if (editable && slotColors.isNotEmpty()) {
                    // The providers run inside the pointer block with Density as receiver, so
                    // cellDp.toPx() uses the screen density there.
                    Modifier.colorworkPaintGesture(
                        columns = columns,
                        rowCount = rowCount,
                        cellWidthPxProvider = { cellDp.toPx() },
                        cellHeightPxProvider = { cellDp.toPx() },
                        onPaintCells = onPaintCells,
                    )
                } else {
                    Modifier
                },
            )

        // The viewport is the chart height capped at maxH. Horizontal and vertical scrolling on
        // the same box let the chart exceed the viewport in both directions.
        val chartBody = Modifier
            .fillMaxWidth()
            .height(minOf(chartH, maxH))
            .horizontalScroll(hScroll)
            .verticalScroll(vScroll)

        Box(chartBody, contentAlignment = Alignment.TopCenter) {
            Column(
                modifier = Modifier.width(chartW),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    ColorworkAxisMarks(
                        count = columns,
                        cellSize = cellDp,
                        labelColor = labelColor,
                        horizontal = true,
                    )
                    // This spacer pads the header row to chartW, so the column numbers stay over
                    // the grid and not over the row-label column.
                    Box(Modifier.width(labelColW))
                }

                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Box(
                        modifier = grid,
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Cell width and height come from the canvas's own size. They equal cellDp
                        // in pixels as long as the grid keeps the size set above.
                        Canvas(Modifier.matchParentSize()) {
                            val pad = 0.5.dp.toPx()
                            val cw = size.width / columns
                            val ch = size.height / rowCount
                            for (row in 0 until rowCount) {
                                for (col in 0 until columns) {
                                    val idx = row * columns + col
                                    // If cellSlots is shorter than columns × rowCount, the
                                    // remaining cells draw as empty paper.
                                    val slotIdx = cellSlots.getOrElse(idx) { ColorworkEditorViewModel.EMPTY_CELL }
                                    // A slot index counts as filled only if it indexes slotColors;
                                    // negative or too-large indices fall back to the paper color.
                                    val filled = slotIdx != ColorworkEditorViewModel.EMPTY_CELL && slotColors.isNotEmpty() &&
                                        slotIdx in slotColors.indices
                                    val fill = when {
                                        filled -> slotColors[slotIdx]
                                        else -> paperEmpty
                                    }
                                    drawRect(
                                        color = fill,
                                        topLeft = Offset(col * cw, row * ch),
                                        size = Size(cw, ch),
                                    )
                                    // Each cell's outline is drawn after its fill, so the grid
                                    // lines stay visible over colored cells.
                                    drawRect(
                                        color = outline,
                                        topLeft = Offset(col * cw, row * ch),
                                        size = Size(cw, ch),
                                        style = Stroke(width = pad),
                                    )
                                    // Markers need cells at least 8px in both directions; smaller
                                    // cells show color only.
                                    if (filled && cw >= 8f && ch >= 8f) {
                                        val marker = markerNos[slotIdx].toString()
                                        val lum = fill.luminance()
                                        // Fills with luminance above 0.55 get dark ink and darker
                                        // fills get white, so the marker keeps contrast against
                                        // either.
                                        val ink = if (lum > 0.55f) Color(0xFF212121) else Color.White
                                        // Text is measured for every filled cell on every draw,
                                        // and the measured size centers it: x = col·cw + (cw −
                                        // width)/2.
                                        val layout = textMeasurer.measure(
                                            text = marker,
                                            style = TextStyle(
                                                color = ink,
                                                fontSize = labelTextSp,
                                                textAlign = TextAlign.Center,
                                            ),
                                        )
                                        drawText(
                                            textLayoutResult = layout,
                                            topLeft = Offset(
                                                col * cw + (cw - layout.size.width) / 2f,
                                                row * ch + (ch - layout.size.height) / 2f,
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Rows are numbered from the bottom. With rowCount 25, index 0 (the top row)
                    // is labeled 25 and the bottom row is labeled 1.
                    ColorworkAxisMarks(
                        count = rowCount,
                        cellSize = cellDp,
                        labelColor = labelColor,
                        horizontal = false,
                        labelAt = { index -> rowCount - index },
                        labelWidth = labelColW,
                    )
                }
            }
        }
    }
}

/** Labels the first and last positions and every tenth one; null elsewhere. */
fun colorworkAxisLabel(value: Int, total: Int): String? = when {
    // With total 25, only positions 1, 10, 20 and 25 get labels. A non-positive total labels
    // nothing.
    total <= 0 -> null
    value == 1 || value == total -> "$value"
    value % 10 == 0 -> "$value"
    else -> null
}

/**
 * In horizontal mode, labels are placed at absolute offsets above each column and unlabeled
 * positions are skipped. In vertical mode, one cell-high Text is stacked per row so each label
 * sits beside its grid row.
 */
@Composable
private fun ColorworkAxisMarks(
    count: Int,
    cellSize: Dp,
    labelColor: Color,
    horizontal: Boolean,
    labelAt: (index: Int) -> Int = { it + 1 },
    labelWidth: Dp = cellSize,
) {
    if (horizontal) {
        Box(
            modifier = Modifier
                .width(cellSize * count)
                .height(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            for (index in 0 until count) {
                // Skipping with continue is fine here because each label is positioned
                // independently and needs no placeholder.
                val number = colorworkAxisLabel(labelAt(index), count) ?: continue
                val cellCenterX = cellSize * index
                // The label box is 20dp wide and shifted so its center sits at the cell center.
                // With 10dp cells at index 9 (label 10), it starts at 90 + 5 − 10 = 85dp and is
                // centered at 95dp.
                Text(
                    text = number,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = cellCenterX + cellSize / 2 - 10.dp, y = 0.dp)
                        .width(20.dp),
                    color = labelColor,
                    fontSize = 9.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    } else {
        Column(
            modifier = Modifier.width(labelWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            for (index in 0 until count) {
                // orEmpty keeps a blank Text for unlabeled rows, so every row still takes exactly
                // one cell of height and later labels don't drift upward.
                val number = colorworkAxisLabel(labelAt(index), count).orEmpty()
                Text(
                    text = number,
                    modifier = Modifier
                        .width(labelWidth)
                        .height(cellSize),
                    color = labelColor,
                    fontSize = 9.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Stockinette preview of a colorwork chart: stitch artwork per slot over a darkened backing per cell.
 * Rows are drawn bottom to top so each upper row overlaps the one below it.
 */
@Composable
fun ColorworkStockinettePreview(
    columns: Int,
    rowCount: Int,
    cellSlots: IntArray,
    slots: List<ColorworkPaintSlot>,
    editable: Boolean = false,
    onPaintCells: (List<Pair<Int, Int>>) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // With no slots the preview would have no atlas to draw from, so it renders nothing.
    if (columns <= 0 || rowCount <= 0 || slots.isEmpty()) return

    // Rebuild atlas only when slot palette/markers change, not when cellSlots mutate on paint.
    val slotsKey = remember(slots) {
        // The key covers id, color, marker and image path, so changing any of them rebuilds the
        // atlases and reseeds the variant and jitter tables.
        slots.joinToString("|") { s -> "${s.id}:${s.argb}:${s.markerNo}:${s.imagePath.orEmpty()}" }
    }
    var atlases by remember { mutableStateOf<List<SlotStitchAtlas>?>(null) }
    var loading by remember { mutableStateOf(true) }

    // When the key changes, the effect cancels any build still running and restarts. While a
    // rebuild runs, the previous atlases stay in state and keep being drawn.
    LaunchedEffect(slotsKey) {
        loading = true
        // A failed build leaves atlases null and loading false. The spinner then hides and the
        // canvas draws nothing.
        atlases = runCatching { StitchAtlasBuilder.build(slots) }.getOrNull()
        loading = false
    }

    // Fixed seed keeps the stitch variant and jitter layout reproducible.
    val rng = remember(columns, rowCount, slotsKey) { Random(23) }
    // One stitch variant index from 0 to 7 is stored per cell, in row-major order. It is clamped
    // later to the variants a slot's atlas actually has.
    val variants = remember(columns, rowCount, slotsKey) {
        IntArray(columns * rowCount) { rng.nextInt(8) }
    }
    // nextInt's upper bound is exclusive, so each offset is −1, 0 or 1 native unit. These are
    // drawn from the same generator right after the variants, which keeps the whole sequence
    // fixed.
    val jitter = remember(columns, rowCount, slotsKey) {
        Array(columns * rowCount) { rng.nextInt(-1, 2) to rng.nextInt(-1, 2) }
    }

    // Layout is worked out in native units: cells sit 66 apart, a stitch tile is 104 tall so it
    // reaches past its own row, and tiles shift up and left by the overlap.
    val pitchX = 66
    val pitchY = 66
    val stitchH = 104
    val overlap = 14
    val marginX = 24
    val marginY = 20
    // For example, 10 columns and 12 rows give nativeW = 48 + 660 + 14 = 722 and nativeH = 40 +
    // 11·66 + 104 = 870.
    val nativeW = (marginX * 2 + columns * pitchX + overlap).toFloat()
    val nativeH = (marginY * 2 + (rowCount - 1) * pitchY + stitchH).toFloat()

    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        val availW = with(density) { maxWidth.toPx() }.coerceAtLeast(1f)
        val availH = with(density) {
            (if (maxHeight == Dp.Infinity || maxHeight == Dp.Unspecified) 360.dp else maxHeight)
                .coerceAtMost(420.dp)
                .toPx()
        }.coerceAtLeast(1f)
        // fit shrinks the native layout to the available space but never enlarges it, with a floor
        // of 0.08. With 1080px width and 1100px height against 722×870, fit is min(1.50, 1.26),
        // clamped to 1.
        val fit = min(availW / nativeW, availH / nativeH).coerceIn(0.08f, 1f)
        val viewW = with(density) { (nativeW * fit).toDp() }
        val viewH = with(density) { (nativeH * fit).toDp() }

        // The spinner appears only while no atlases exist yet. A rebuild that already has earlier
        // atlases keeps showing the old artwork instead.
        if (loading && atlases == null) {
            Box(
                Modifier
                    .width(viewW.coerceAtMost(280.dp))
                    .height(160.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            return@BoxWithConstraints
        }
        val atlas = atlases

        Box(
            modifier = Modifier
                .width(viewW)
                .height(viewH),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                if (atlas == null || atlas.isEmpty()) return@Canvas
                // The scale comes from the drawn width. Because the box is nativeW × fit wide,
                // this matches fit up to dp rounding.
                val scale = size.width / nativeW
                // Both helpers truncate to whole pixels, so neighboring backings and tiles land on
                // shared pixel edges; one scale serves both axes.
                fun sx(v: Int) = (v * scale).toInt()
                fun sy(v: Int) = (v * scale).toInt()

                // The first pass draws every backing before any stitch, so stitch art from
                // neighboring rows always covers the backings.
                for (row in 0 until rowCount) {
                    for (col in 0 until columns) {
                        val idx = row * columns + col
                        val slotIdx = cellSlots.getOrElse(idx) { ColorworkEditorViewModel.EMPTY_CELL }
                        if (slotIdx == ColorworkEditorViewModel.EMPTY_CELL || slotIdx !in atlas.indices) continue
                        // The backing is the slot's mean color darkened to 70% per channel and
                        // forced opaque. A channel value of 200 becomes 200/255 × 0.7 ≈ 0.55.
                        val tint = atlas[slotIdx].meanArgb
                        val tr = ((tint shr 16) and 0xFF) / 255f
                        val tg = ((tint shr 8) and 0xFF) / 255f
                        val tb = (tint and 0xFF) / 255f
                        val r = 0.7f * tr
                        val g = 0.7f * tg
                        val b = 0.7f * tb
                        // Only the outer edges of the first and last columns are pulled in by 8
                        // native units.
                        val x0 = marginX + col * pitchX + if (col == 0) 8 else 0
                        val x1 = marginX + (col + 1) * pitchX - if (col == columns - 1) 8 else 0
                        // The backing starts 22 units below the row top, runs one pitch down, and
                        // is clipped to 22 units above the last stitch's bottom. With 12 rows, row
                        // 11 gives y0 = 768 and y1 = min(834, 828) = 828.
                        val y0 = marginY + row * pitchY + 22
                        val y1 = min(y0 + pitchY, marginY + (rowCount - 1) * pitchY + stitchH - 22)
                        // Both sides are kept at least 1px, so a very small fit still draws each
                        // backing.
                        drawRect(
                            color = Color(r, g, b, 1f),
                            topLeft = Offset(sx(x0).toFloat(), sy(y0).toFloat()),
                            size = Size(
                                max((sx(x1) - sx(x0)).toFloat(), 1f),
                                max((sy(y1) - sy(y0)).toFloat(), 1f),
                            ),
                        )
                    }
                }

                // Within each row, columns run left to right, so each tile also overlaps its left
                // neighbor.
                for (row in rowCount - 1 downTo 0) {
                    for (col in 0 until columns) {
                        val idx = row * columns + col
                        val slotIdx = cellSlots.getOrElse(idx) { ColorworkEditorViewModel.EMPTY_CELL }
                        if (slotIdx == ColorworkEditorViewModel.EMPTY_CELL || slotIdx !in atlas.indices) continue
                        val slotAtlas = atlas[slotIdx]
                        // An atlas with fewer than eight variants reuses its last variant for
                        // higher indices.
                        val v = variants[idx].coerceIn(0, slotAtlas.variants.lastIndex)
                        val (jx, jy) = jitter[idx]
                        // Each tile is anchored overlap units up and left of its cell origin, plus
                        // the jitter, so it spills into neighboring cells.
                        val x = marginX + col * pitchX - overlap + jx
                        val y = marginY + row * pitchY - overlap + jy
                        val dstOff = IntOffset(sx(x), sy(y))
                        // Tile dimensions come from StockinetteGeom scaled to the view, with a
                        // minimum of 1px.
                        val dstSize = IntSize(
                            width = max((StockinetteGeom.TILE_W * scale).toInt(), 1),
                            height = max((StockinetteGeom.TILE_H * scale).toInt(), 1),
                        )
                        // The shadow for the same variant is drawn first, three scaled units
                        // lower, and the stitch image then covers all of it except that offset.
                        drawImage(
                            image = slotAtlas.shadows[v],
                            dstOffset = IntOffset(dstOff.x, dstOff.y + sy(3)),
                            dstSize = dstSize,
                            filterQuality = FilterQuality.High,
                        )
                        drawImage(
                            image = slotAtlas.variants[v],
                            dstOffset = dstOff,
                            dstSize = dstSize,
                            filterQuality = FilterQuality.High,
                        )
                    }
                }
            }
            // The gesture area starts at the native margins so touches map onto the drawn cells.
            if (editable) {
                // This transparent overlay starts at the scaled margins and uses pitch × fit as
                // its cell size. A touch at x therefore maps to column floor((x − marginX·fit) /
                // (66·fit)).
                Box(
                    Modifier
                        .matchParentSize()
                        .padding(
                            start = with(density) { (marginX * fit).toDp() },
                            top = with(density) { (marginY * fit).toDp() },
                        )
                        .colorworkPaintGesture(
                            columns = columns,
                            rowCount = rowCount,
                            cellWidthPxProvider = { pitchX.toFloat() * fit },
                            cellHeightPxProvider = { pitchY.toFloat() * fit },
                            onPaintCells = onPaintCells,
                        ),
                )
            }
        }
    }
}

/**
 * Reports cells under one pointer: the pressed cell first, then the cells crossed on each move,
 * until that pointer lifts or leaves the event stream.
 */
private fun Modifier.colorworkPaintGesture(
    columns: Int,
    rowCount: Int,
    cellWidthPxProvider: Density.() -> Float,
    cellHeightPxProvider: Density.() -> Float,
    onPaintCells: (List<Pair<Int, Int>>) -> Unit,
): Modifier =
    this.pointerInput(columns, rowCount, cellWidthPxProvider, cellHeightPxProvider, onPaintCells) {
        // Cell size is read once, when the pointer block starts. The block restarts when the
        // grid size, a cell size provider or the paint callback changes.
        val cellW = cellWidthPxProvider(this)
        val cellH = cellHeightPxProvider(this)

        // floor is used instead of toInt so that a position just left of or above the grid, such
        // as −0.5 cells, maps to −1 and is rejected rather than becoming cell 0.
        fun cellAt(pos: Offset): Pair<Int, Int>? {
            val col = kotlin.math.floor(pos.x / cellW).toInt()
            val row = kotlin.math.floor(pos.y / cellH).toInt()
            if (col !in 0 until columns || row !in 0 until rowCount) return null
            return col to row
        }

        // Paint the touched cell, then every cell crossed while the pointer drags.
        awaitEachGesture {
            // The press is consumed on arrival, and each move is consumed after painting, marking
            // the events as handled by the painting gesture.
            val down = awaitFirstDown()
            down.consume()
            cellAt(down.position)?.let { onPaintCells(listOf(it)) }
            var last = down.position
            while (true) {
                // Only the finger that started the gesture paints. If it drops out of an event,
                // the gesture ends.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                // Each segment starts where the previous one ended, so its first cell often
                // repeats the last reported one; the callback can receive that cell again.
                val cells = cellsAlongStroke(last, change.position, cellW, cellH, columns, rowCount)
                if (cells.isNotEmpty()) onPaintCells(cells)
                change.consume()
                last = change.position
            }
        }
    }

/**
 * Samples the segment at steps + 1 evenly spaced points and keeps the in-grid cells in order. With
 * 10px cells from (5,5) to (35,12): steps = 3, x = 5, 15, 25, 35 and y ≈ 5, 7.3, 9.7, 12, giving
 * (0,0), (1,0), (2,0), (3,1).
 */
private fun cellsAlongStroke(
    from: Offset,
    to: Offset,
    cellW: Float,
    cellH: Float,
    columns: Int,
    rowCount: Int,
): List<Pair<Int, Int>> {
    val c0 = kotlin.math.floor(from.x / cellW).toInt()
    val r0 = kotlin.math.floor(from.y / cellH).toInt()
    val c1 = kotlin.math.floor(to.x / cellW).toInt()
    val r1 = kotlin.math.floor(to.y / cellH).toInt()
    // steps is the larger of the column and row span, at least 1. This avoids dividing by zero and
    // still reports the cell once when the move stays inside it.
    val steps = maxOf(1, maxOf(abs(c1 - c0), abs(r1 - r0)))
    val out = ArrayList<Pair<Int, Int>>(steps + 1)
    for (i in 0..steps) {
        val t = i.toFloat() / steps
        val x = from.x + (to.x - from.x) * t
        val y = from.y + (to.y - from.y) * t
        val col = kotlin.math.floor(x / cellW).toInt()
        val row = kotlin.math.floor(y / cellH).toInt()
        // Samples outside the grid are dropped, so a stroke that leaves and re-enters the grid
        // reports only the parts inside.
        if (col in 0 until columns && row in 0 until rowCount) {
            val cell = col to row
            // Only back-to-back repeats are removed; a cell revisited later in the same segment is
            // listed again.
            if (out.isEmpty() || out.last() != cell) out.add(cell)
        }
    }
    return out
}
