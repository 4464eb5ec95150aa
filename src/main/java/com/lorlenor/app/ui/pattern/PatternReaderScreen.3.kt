package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.lorlenor.app.ui.components.MentionTextField

// This file holds one section of the pattern reader screen's helpers. It covers the
// annotation icon, the bookmark name dialog controls, the crop action buttons and the
// note entry field. The helpers below are declared elsewhere in the same file and are used here:
//   fun isAnnotateMode(annotateMode: State<Boolean>): Boolean
//   fun isCropBusy(cropBusy: State<Boolean>): Boolean
//   fun setPendingTap(pendingTap: MutableState<Offset?>, offset: Offset?)
//   fun setShowBookmarkNameDialog(showBookmarkNameDialog: MutableState<Boolean>, value: Boolean)
//   fun getBookmarkNameDraft(bookmarkNameDraft: MutableState<String>): String
//   fun setBookmarkNameDraft(bookmarkNameDraft: MutableState<String>, value: String)
//   fun getNoteDraft(noteDraft: MutableState<String>): String
//   fun setNoteDraft(noteDraft: MutableState<String>, value: String)
//   fun setCropDragStart(cropDragStart: MutableState<Offset?>, offset: Offset?)
//   fun setCropDragEnd(cropDragEnd: MutableState<Offset?>, offset: Offset?)
//   fun setPendingCrop(pendingCrop: MutableState<CropNormRect?>, rect: CropNormRect?)
//   fun addNoteAtTap(viewModel: PatternReaderViewModel, tap: Offset, noteDraft: MutableState<String>, pendingTap: MutableState<Offset?>)

@Composable
 fun AnnotateModeIcon(annotateMode: State<Boolean>) {
    // The description and the tint read the same state, so the spoken label and the highlight
    // always agree.
    Icon(
        imageVector = Icons.Filled.EditNote,
        contentDescription = if (isAnnotateMode(annotateMode)) "标注中" else "标注",
        modifier = Modifier.size(22.dp),
        tint = if (isAnnotateMode(annotateMode)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
    )
}

private fun hideBookmarkNameDialog(showBookmarkNameDialog: MutableState<Boolean>) {
    setShowBookmarkNameDialog(showBookmarkNameDialog, false)
}

@Composable
 fun BookmarkNameField(bookmarkNameDraft: MutableState<String>) {
    OutlinedTextField(
        value = getBookmarkNameDraft(bookmarkNameDraft),
        onValueChange = { setBookmarkNameDraft(bookmarkNameDraft, it) },
        label = { Text("书签名") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
 fun BookmarkSaveButton(
    viewModel: PatternReaderViewModel,
    bookmarkNameDraft: MutableState<String>,
    showBookmarkNameDialog: MutableState<Boolean>,
) {
    // The draft is passed as is, so an empty or blank name still reaches addNamedBookmark. The
    // draft is not reset, so reopening the dialog shows the last text.
    TextButton(
        onClick = {
            viewModel.addNamedBookmark(getBookmarkNameDraft(bookmarkNameDraft))
            setShowBookmarkNameDialog(showBookmarkNameDialog, false)
        },
    ) { Text("保存") }
}

@Composable
 fun BookmarkCancelButton(showBookmarkNameDialog: MutableState<Boolean>) {
    // This only hides the dialog and leaves the draft text in place.
    TextButton(onClick = { setShowBookmarkNameDialog(showBookmarkNameDialog, false) }) {
        Text("取消")
    }
}

private fun clearCropIfIdle(
    cropBusy: State<Boolean>,
    pendingCrop: MutableState<CropNormRect?>,
    cropDragStart: MutableState<Offset?>,
    cropDragEnd: MutableState<Offset?>,
) {
    // Nothing is cleared while a crop is busy, so the selection being captured stays on screen.
    // All three states are reset together so that a leftover drag point cannot rebuild a rect.
    if (!isCropBusy(cropBusy)) {
        setPendingCrop(pendingCrop, null)
        setCropDragStart(cropDragStart, null)
        setCropDragEnd(cropDragEnd, null)
    }
}

@Composable
 fun CropStatusText(cropBusy: State<Boolean>) {
    Text(
        text =
            if (isCropBusy(cropBusy)) {
                "正在截取选区…"
            } else {
                "将当前选区加入图解图片，可继续框选更多。"
            },
    )
}

@Composable
 fun CropSaveButton(
    viewModel: PatternReaderViewModel,
    rect: CropNormRect,
    cropDragStart: MutableState<Offset?>,
    cropDragEnd: MutableState<Offset?>,
    pendingCrop: MutableState<CropNormRect?>,
    cropBusy: State<Boolean>,
) {
    // The rect passed in is the one held when this button was composed. The three selection states
    // are cleared right after the save call without waiting on cropBusy, so another frame can be
    // dragged at once, as the idle status text suggests.
    TextButton(
        onClick = {
            viewModel.saveCropAsPatternImage(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom,
            )
            setPendingCrop(pendingCrop, null)
            setCropDragStart(cropDragStart, null)
            setCropDragEnd(cropDragEnd, null)
        },
        enabled = !isCropBusy(cropBusy),
    ) { Text("保存附件") }
}

@Composable
 fun CropCancelButton(
    cropDragStart: MutableState<Offset?>,
    cropDragEnd: MutableState<Offset?>,
    pendingCrop: MutableState<CropNormRect?>,
    cropBusy: State<Boolean>,
) {
    // This resets the same three states as save but requests no capture. It is disabled while busy
    // so that a running capture keeps its selection.
    TextButton(
        onClick = {
            setPendingCrop(pendingCrop, null)
            setCropDragStart(cropDragStart, null)
            setCropDragEnd(cropDragEnd, null)
        },
        enabled = !isCropBusy(cropBusy),
    ) { Text("取消") }
}

private fun clearPendingTap(pendingTap: MutableState<Offset?>) {
    setPendingTap(pendingTap, null)
}

@Composable
 fun NoteField(noteDraft: MutableState<String>) {
    // minLines = 2 keeps the box two lines tall even when the note is empty.
    MentionTextField(
        text = getNoteDraft(noteDraft),
        onTextChange = { setNoteDraft(noteDraft, it) },
        label = { Text("文字批注") },
        minLines = 2,
    )
}

@Composable
 fun TapNoteButton(
    viewModel: PatternReaderViewModel,
    tap: Offset,
    noteDraft: MutableState<String>,
    pendingTap: MutableState<Offset?>,
) {
    TextButton(
        onClick = { addNoteAtTap(viewModel, tap, noteDraft, pendingTap) },
    ) { Text("添加文字批注") }
}
