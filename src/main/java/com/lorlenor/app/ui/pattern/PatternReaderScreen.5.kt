package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lorlenor.shared.domain.model.ReaderRuler

// Action column of the ruler menu: pin/unpin and delete, each closing the menu afterwards.
@Composable
private fun RulerActionsColumn(
    viewModel: PatternReaderViewModel,
    ruler: ReaderRuler,
    rulerMenuTarget: MutableState<ReaderRuler?>,
) {
    // The pin button sends the opposite of ruler.pinned, the same value its label is chosen from,
    // so a tap flips what the label shows. The view model is called before rulerMenuTarget is
    // cleared.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        (TextButton(
            onClick = {
                viewModel.setRulerPinned(ruler.id, !ruler.pinned)
                rulerMenuTarget.value = null
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (ruler.pinned) "解除固定" else "固定该标尺") })
        (TextButton(
            onClick = {
                viewModel.deleteRuler(ruler.id)
                rulerMenuTarget.value = null
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("删除该标尺") })
    }
}

/**
 * Only clears rulerMenuTarget and leaves every ruler unchanged, so this is the way out of the menu
 * without acting.
 */
@Composable
private fun RulerMenuCloseButton(rulerMenuTarget: MutableState<ReaderRuler?>) {
    TextButton(onClick = { rulerMenuTarget.value = null }) { Text("关闭") }
}
