package com.lorlenor.app.ui.project

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.unit.dp

/**
 * Drive the yarn ball along the ruler. The first touch in the bar sets the
 * ball there, and dragging keeps moving it; each position is reported onward
 * as a fraction of the ruler.
 */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.handleYarnBallDrag(
    onProgressChange: (Float) -> Unit,
) {
    val down = awaitFirstDown()
    // Reported before any drag, so a tap without movement still moves the ball.
    onProgressChange(ratio(down.position.x))
    drag(down.id) { change ->
        onProgressChange(ratio(change.position.x))
        change.consume()
    }
}

private fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.ratio(x: Float): Float {
    val start = 22.dp.toPx()
    val end = size.width - 10.dp.toPx()
    val ballR = size.height * 0.46f
    // leave room for the ball at the end of the ruler.
    val usable = (end - start - ballR).coerceAtLeast(1f)
    // Clamped, so touches left of the ruler give 0 and touches past the usable span give 1.
    return ((x - start) / usable).coerceIn(0f, 1f)
}
