/*
 * Turns one pointer's press and drag into grid cells to paint. The cell under the first press is
 * reported alone, then each move reports the cells `cellsAlongStroke` gives between the previous
 * and current position. A shared ordered set drops cells already reported, so each cell reaches
 * `onPaintCells` once per gesture.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Paints every cell a single pointer passes over, listening on [PointerEventPass.Initial]
 * and consuming that pointer's changes until it is released.
 */
internal suspend fun AwaitPointerEventScope.paintGesture(
    cellW: Float,
    cellH: Float,
    columns: Int,
    rowCount: Int,
    onPaintCells: (List<Pair<Int, Int>>) -> Unit,
) {
    // `requireUnconsumed = false` lets a press that is already consumed still start painting.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    down.consume()
    // Holds every cell reported so far in this gesture; a re-crossed cell is skipped.
    val painted = linkedSetOf<Pair<Int, Int>>()
    emitCell(
        painted = painted,
        onPaintCells = onPaintCells,
        cell = cellAt(down.position, cellW, cellH, columns, rowCount),
    )
    var last = down.position
    // Only this pointer is tracked, so other fingers are ignored.
    val pointerId = down.id
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // The gesture ends when this pointer is missing from an event.
        val change = event.changes.firstOrNull { it.id == pointerId } ?: break
        // Consuming before the release check means the release is consumed too.
        change.consume()
        if (!change.pressed) break
        emitLine(
            from = last,
            to = change.position,
            cellW = cellW,
            cellH = cellH,
            columns = columns,
            rowCount = rowCount,
            painted = painted,
            onPaintCells = onPaintCells,
        )
        // The next segment starts where this one ended, so fast moves leave no gaps.
        last = change.position
    }
}

private fun emitCell(
    painted: LinkedHashSet<Pair<Int, Int>>,
    onPaintCells: (List<Pair<Int, Int>>) -> Unit,
    cell: Pair<Int, Int>?,
) {
    // A null cell is skipped, and a duplicate is skipped because `add` returns false.
    cell?.let { if (painted.add(it)) onPaintCells(listOf(it)) }
}

private fun emitLine(
    from: Offset,
    to: Offset,
    cellW: Float,
    cellH: Float,
    columns: Int,
    rowCount: Int,
    painted: LinkedHashSet<Pair<Int, Int>>,
    onPaintCells: (List<Pair<Int, Int>>) -> Unit,
) {
    // One callback per move delivers every new cell in the segment together.
    val batch = cellsAlongStroke(from, to, cellW, cellH, columns, rowCount)
        .filter { it !in painted }
    if (batch.isEmpty()) return
    painted.addAll(batch)
    onPaintCells(batch)
}
