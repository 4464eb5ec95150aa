package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.lorlenor.app.ui.components.MentionTextField

/**
 * Cancelling only clears the pending tap, so no annotation is added.
 */
@Composable
internal fun PendingTapCancelButton(
    pendingTap: MutableState<Offset?>,
) {
    TextButton(onClick = { setPendingTap(pendingTap, null) }) {
        Text("Cancel")
    }
}

/**
 * Adds an annotation at the tapped point, using the current draft as its note, then clears the
 * pending tap. The draft is read before the tap is cleared.
 */
internal fun addAnnotationAt(
    viewModel: PatternReaderViewModel,
    tap: Offset,
    noteDraft: MutableState<String>,
    pendingTap: MutableState<Offset?>,
) {
    viewModel.addAnnotation(tap.x, tap.y, noteDraftValue(noteDraft))
    setPendingTap(pendingTap, null)
}

internal fun resetAnnotationEditor(
    editTarget: MutableState<ReaderAnnotationUi?>,
    noteDraft: MutableState<String>,
) {
    // Clears the edit target and the draft as a pair. Save, Delete and Cancel each do the same, so
    // no earlier text carries into the next annotation opened.
    setEditTarget(editTarget, null)
    setNoteDraft(noteDraft, "")
}

@Composable
internal fun AnnotationEditorContent(
    viewModel: PatternReaderViewModel,
    ann: ReaderAnnotationUi,
    noteDraft: MutableState<String>,
    editTarget: MutableState<ReaderAnnotationUi?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MentionTextField(
            value = noteDraftValue(noteDraft),
            onValueChange = { setNoteDraft(noteDraft, it) },
            label = { Text("Note") },
            maxLines = 2,
        )
        // Deleting also closes the editor and drops the draft, because the annotation being edited
        // is gone.
        TextButton(
            onClick = {
                viewModel.deleteAnnotation(ann.id)
                setEditTarget(editTarget, null)
                setNoteDraft(noteDraft, "")
            },
            modifier = Modifier.padding(top = 4.dp),
        ) { Text("Delete") }
    }
}

@Composable
internal fun SaveAnnotationButton(
    viewModel: PatternReaderViewModel,
    ann: ReaderAnnotationUi,
    noteDraft: MutableState<String>,
    editTarget: MutableState<ReaderAnnotationUi?>,
) {
    // The draft is sent to the view model before it is cleared.
    TextButton(
        onClick = {
            viewModel.updateAnnotation(ann.id, noteDraftValue(noteDraft))
            setEditTarget(editTarget, null)
            setNoteDraft(noteDraft, "")
        },
    ) { Text("Save") }
}

@Composable
internal fun DismissEditorButton(
    editTarget: MutableState<ReaderAnnotationUi?>,
    noteDraft: MutableState<String>,
) {
    TextButton(
        onClick = {
            setEditTarget(editTarget, null)
            setNoteDraft(noteDraft, "")
        },
    ) { Text("Cancel") }
}

internal fun dismissRulerMenu(rulerMenuTarget: MutableState<ReaderRuler?>) {
    setRulerMenuTarget(rulerMenuTarget, null)
}

@Composable
internal fun RulerMenuTitle(kind: String) {
    Text(kind)
}
