/*
 * Builds compact Compose context menus for list rows and a dialog for naming a new category. The
 * generic menu sends each tapped action one of three ways: into a submenu, into a
 * delete-confirmation dialog, or straight to its callback after closing the menu. Two remembered
 * state slots track the open submenu and the pending delete, and the root menu hides while either
 * is set. The category overload turns categories and item membership into one action with
 * children, so it runs through that same path.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlenor.shared.domain.model.ItemCategory

/**
 * Shared by root and submenu items, together with the height cap below, so both menus use the same
 * compact rows.
 */
private val CompactMenuPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)
private val CompactMenuItemHeight = 36.dp

/**
 * Context menu: confirm dialog for [ListContextAction.destructive], or submenu for [ListContextAction.children].
 */
@Composable
fun BoxScope.ListItemContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<ListContextAction>,
    modifier: Modifier = Modifier,
) {
    // These slots survive recomposition and are cleared only by the follow-up's own buttons or
    // dismiss callbacks, not when the caller changes expanded.
    var pendingDelete by remember { mutableStateOf<ListContextAction?>(null) }
    var submenuFor by remember { mutableStateOf<ListContextAction?>(null) }

    val rowAnchoredModifier = modifier

    // The root shows only when the caller asks and no follow-up is open; with expanded true and
    // submenuFor set, this is false, so the root closes without calling onDismiss.
    DropdownMenu(
        expanded = expanded && pendingDelete == null && submenuFor == null,
        onDismissRequest = onDismiss,
        modifier = rowAnchoredModifier,
    ) {
        for (action in actions) {
            DropdownMenuItem(
                text = {
                    Text(
                        text = action.label,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                onClick = {
                    if (action.children != null) {
                        // Children are checked first, so an action that has children and is
                        // destructive opens the submenu, never the dialog.
                        submenuFor = action
                    } else if (action.destructive) {
                        pendingDelete = action
                    } else {
                        // The menu is closed before the action's callback runs.
                        onDismiss()
                        action.onClick()
                    }
                },
                modifier = Modifier.heightIn(max = CompactMenuItemHeight),
                trailingIcon = if (action.children != null) {
                    { Text("›", style = MaterialTheme.typography.bodyMedium) }
                } else {
                    // Leaf actions get no arrow, so only entries that open a submenu are marked.
                    null
                },
                contentPadding = CompactMenuPadding,
            )
        }
    }

    // Dismissing the submenu only clears submenuFor, so the root menu reappears if the caller
    // still passes expanded as true.
    submenuFor?.let { sub ->
        DropdownMenu(
            expanded = true,
            onDismissRequest = { submenuFor = null },
        ) {
            // A null children list yields an empty submenu instead of failing.
            for (child in sub.children.orEmpty()) {
                DropdownMenuItem(
                    text = {
                        Text(
                            text = child.label,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    },
                    onClick = {
                        submenuFor = null
                        onDismiss()
                        child.onClick()
                    },
                    modifier = Modifier.heightIn(max = CompactMenuItemHeight),
                    leadingIcon = if (child.checked == true) {
                        { Text("✓", style = MaterialTheme.typography.bodyMedium) }
                    } else {
                        // The tick appears only when checked is exactly true; null and false both
                        // show none.
                        null
                    },
                    contentPadding = CompactMenuPadding,
                )
            }
        }
    }

    // Cancelling or tapping outside only clears pendingDelete, which brings the root back.
    // Confirming clears it, closes the menu, then runs the action.
    pendingDelete?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        onDismiss()
                        action.onClick()
                    },
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
            title = { Text("确认删除") },
            text = { Text("确定要将该项从列表中移除？（不会删除本地文件）") },
        )
    }
}

/**
 * Category menu of one list item: a "加入分类" submenu that ticks the categories [membership] lists
 * for [itemId] (item id to category ids) and ends with "新建分类…".
 */
@Composable
fun BoxScope.ListItemContextMenu(
    itemId: String,
    membership: Map<String, Set<String>>,
    categories: List<ItemCategory>,
    expanded: Boolean,
    onDismiss: () -> Unit,
    onAssignCategory: (String) -> Unit,
    onCreateCategory: () -> Unit,
) {
    // An itemId missing from membership gives an empty set, so no category is ticked.
    val inCategories = membership[itemId].orEmpty()
    // Categories keep their list order and each click passes that category's id. For example,
    // categories with ids "1" and "2" and membership {"2"} tick only the second. The create entry
    // is always last.
    val children =
        categories.map { c -> ListContextAction(c.name, checked = c.id in inCategories) { onAssignCategory(c.id) } } +
            ListContextAction("新建分类…", onClick = onCreateCategory)
    // The root menu holds this single entry, and tapping it opens the category submenu.
    ListItemContextMenu(expanded, onDismiss, listOf(ListContextAction("加入分类", children = children)))
}

@Composable
fun CreateCategoryDialog(
    title: String = "新建分类",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // Confirm is enabled only for a non-blank name and passes the trimmed text, so "  Work "
    // becomes "Work". It does not call onDismiss, so the caller must remove the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("分类名称") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val trimmed = name.trim()
                    if (trimmed.isNotEmpty()) onConfirm(trimmed)
                },
                enabled = name.trim().isNotEmpty(),
            ) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}
