/*
 * Shows a wrapping row of tag chips with a trailing add button, and runs a small dialog flow for
 * adding, renaming and deleting tags. The composable keeps just two remembered values: dialog
 * picks which dialog is shown, and draft holds the text-field contents for the add and edit
 * dialogs. Tapping a chip toggles the selection through onSelect. Long-pressing a chip copies its
 * name into draft and opens the edit dialog, and from there delete moves on to a confirmation
 * dialog. Each confirm calls the caller's change callback first and then fixes the selection with
 * onSelect, so the caller owns the tag list and the current selection.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 可编辑标签行：点击标签切换选中，末尾 ➕ 新增，长按标签弹出编辑（改名/删除）。
 */
@Composable
fun EditableTagRow(
    tags: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit,
    onAdd: (String) -> Unit,
    onRename: (from: String, to: String) -> Unit,
    onDelete: (String) -> Unit,
    addTitle: String,
    editTitle: String,
) {
    // These values survive recomposition. Because draft is shared by the add and edit dialogs,
    // every opener sets draft (to empty or to the tag name) before it switches dialog.
    var dialog by remember { mutableStateOf<TagDialogState>(TagDialogState.Closed) }
    var draft by remember { mutableStateOf("") }

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Tags are matched to the selection ignoring case, so a selected "Wool" highlights the tag
        // "wool". If two tags differ only in case, both show as selected.
        tags.forEach { tag ->
            val isSelected = selected.equals(tag, ignoreCase = true)
            val container = if (isSelected) MaterialTheme.colorScheme.secondaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant
            // The key includes isSelected so the lambda is rebuilt when the selection flips; a
            // stale lambda would keep sending the old toggle result. Tapping the selected tag
            // sends null, which clears the selection.
            val onClickTag = remember(onSelect, isSelected, tag) {
                { onSelect(if (isSelected) null else tag) }
            }
            // This lambda only writes local state, so tag is its only key. It fills draft first so
            // the edit field opens showing the current name.
            val onLongClickTag = remember(tag) {
                { draft = tag; dialog = TagDialogState.Edit(tag) }
            }
            Surface(
                modifier = Modifier.combinedClickable(
                    onClick = onClickTag,
                    onLongClick = onLongClickTag,
                ),
                shape = RoundedCornerShape(8.dp),
                color = container,
            ) {
                Text(
                    text = tag,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (isSelected) MaterialTheme.colorScheme.onSecondaryContainer
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Clearing draft here stops text left over from an earlier edit from showing in the add
        // dialog.
        IconButton(
            onClick = { draft = ""; dialog = TagDialogState.Add },
            modifier = Modifier.size(40.dp),
        ) {
            Icon(Icons.Outlined.Add, contentDescription = addTitle)
        }
    }

    // Capturing the state in a val lets the smart cast reach from and name inside the button
    // lambdas below.
    when (val state = dialog) {
        TagDialogState.Closed -> Unit

        TagDialogState.Add -> AlertDialog(
            onDismissRequest = { dialog = TagDialogState.Closed },
            confirmButton = {
                TextButton(
                    onClick = {
                        val name = draft.trim()
                        if (name.isNotEmpty()) {
                            // The name is trimmed, so "  Cotton " is added and selected as
                            // "Cotton". A blank name leaves the dialog open, though the button is
                            // disabled in that case anyway.
                            onAdd(name)
                            onSelect(name)   // 新增后顺手选中
                            dialog = TagDialogState.Closed
                        }
                    },
                    enabled = draft.trim().isNotEmpty(),
                ) { Text("添加") }
            },
            dismissButton = {
                TextButton(onClick = { dialog = TagDialogState.Closed }) { Text("关闭") }
            },
            title = { Text(addTitle) },
            text = {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    singleLine = true,
                    label = { Text("标签名称") },
                )
            },
        )

        is TagDialogState.Edit -> AlertDialog(
            onDismissRequest = { dialog = TagDialogState.Closed },
            confirmButton = {},
            dismissButton = {},
            title = { Text(editTitle) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // This field starts with the long-pressed tag's name, which the long-click
                    // handler placed in draft.
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("标签名称") },
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Moving to ConfirmDelete replaces the edit dialog and drops any unsaved
                        // text in draft; the tag to delete is the original name, not the edited
                        // text.
                        TextButton(onClick = { dialog = TagDialogState.ConfirmDelete(state.from) }) {
                            Text("删除标签")
                        }
                        Row {
                            TextButton(onClick = { dialog = TagDialogState.Closed }) { Text("取消") }
                            TextButton(
                                onClick = {
                                    val name = draft.trim()
                                    // 改名（按住标签原地改名：等同于从原名改到新名）
                                    if (name.isNotEmpty() && !name.equals(state.from, ignoreCase = true)) {
                                        // The rename is skipped when the new name matches the old
                                        // one ignoring case, so changing "wool" to "Wool" calls
                                        // nothing and just closes the dialog. Rename runs before
                                        // the selection update so the new name exists when it is
                                        // selected.
                                        onRename(state.from, name)
                                        // 重命名后若正选中旧名 → 选新名
                                        if (selected.equals(state.from, ignoreCase = true)) {
                                            onSelect(name)
                                        }
                                    }
                                    // 无脑关闭弹框：未改/输入非法也不残留
                                    dialog = TagDialogState.Closed
                                },
                                enabled = draft.trim().isNotEmpty(),
                            ) { Text("修改名称") }
                        }
                    }
                }
            },
        )

        is TagDialogState.ConfirmDelete -> AlertDialog(
            onDismissRequest = { dialog = TagDialogState.Closed },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDelete(state.name)
                        if (selected.equals(state.name, ignoreCase = true)) {
                            // The match ignores case, so deleting "wool" also clears a selected
                            // "Wool". This runs after onDelete and checks against selected as it
                            // was when the dialog was composed.
                            onSelect(null)   // 删除当前选中 → 清空选中
                        }
                        dialog = TagDialogState.Closed
                    },
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { dialog = TagDialogState.Closed }) { Text("取消") }
            },
            title = { Text("删除标签？") },
            text = { Text("删除「${state.name}」？已使用该标签的毛线会清空对应字段。") },
        )
    }
}
