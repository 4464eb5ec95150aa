/*
 * Shows the knitting needles held in a NeedleInventoryStore and lets the user add and delete
 * entries. The screen has a per-size summary and one row per stored entry. The store is not
 * observed. The entry list is a local snapshot that is re-read with store.list() after every add
 * or delete. The summary is re-read from store.summaryByMm() on each recomposition, so it follows
 * the same refresh. The add dialog keeps its field state only while it is open, and saving writes
 * one entry, refreshes the snapshot and closes the dialog.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.shared.domain.model.NeedleInventoryStore
import com.lorlenor.shared.domain.model.NeedleKind
import com.lorlenor.shared.domain.model.NeedleOptions
import org.koin.compose.koinInject

/** 我的针库：按针号汇总、逐条列出，可入库与删除。 */
@Composable
fun NeedleInventoryScreen(navController: NavHostController, store: NeedleInventoryStore = koinInject()) {
    // Snapshot of the store's entries; any store change made here must be followed by reassigning
    // this, or the rows stay stale.
    var items by remember { mutableStateOf(store.list()) }
    // True while the add dialog is shown; the button sets it and save, cancel or dismiss clear it.
    var adding by remember { mutableStateOf(false) }
    Scaffold(
        topBar = { CompactSubTopBar("我的针库", { navController.popBackStack() }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { Button(onClick = { adding = true }, modifier = Modifier.fillMaxWidth()) { Text("入库") } }
            item { Text("针号汇总", style = MaterialTheme.typography.titleSmall) }
            // Recomputed on every recomposition rather than held in state, so reassigning items
            // after a change also refreshes these totals; each entry destructures into a size and
            // two counts shown as circular and straight.
            items(store.summaryByMm()) { (mm, circular, straight) ->
                Text("${NeedleOptions.labelOf(mm)}　环形针 $circular　直针 $straight")
            }
            item { Text("全部", style = MaterialTheme.typography.titleSmall) }
            // Keyed by entry id so a deleted row takes its own item state with it; ids must be
            // unique within the list, as LazyColumn rejects duplicate keys.
            items(items, key = { it.id }) { n ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The length part is added with a "cm" suffix only when lengthCm is non-null,
                    // while quantity and note are always appended, so an empty note leaves a
                    // trailing space.
                    Text(
                        "${NeedleOptions.labelOf(n.mm)} ${n.kind.labelZh()}" +
                            (n.lengthCm?.let { " ${it}cm" } ?: "") + " ×${n.quantity} ${n.note}",
                        modifier = Modifier.weight(1f),
                    )
                    // Deletes by id and then re-reads the whole list, which is what removes the
                    // row and updates the summary.
                    TextButton(onClick = { store.delete(n.id); items = store.list() }) { Text("删除") }
                }
            }
        }
    }
    // The remembered fields below live only inside this branch, so closing the dialog discards
    // them and each reopening starts from the defaults again.
    if (adding) {
        // Defaults to the first size option; NeedleOptions.ALL must not be empty or first()
        // throws.
        var mm by remember { mutableStateOf(NeedleOptions.ALL.first().mm) }
        var kind by remember { mutableStateOf(NeedleKind.Circular) }
        // Kept as free text and parsed only on save; text that does not parse, including an empty
        // field, is saved as no length.
        var length by remember { mutableStateOf("") }
        // Starts at "1"; on save an empty field, or a value too large for Int such as
        // "99999999999", makes toIntOrNull return null, and the quantity falls back to 1.
        var quantity by remember { mutableStateOf("1") }
        var note by remember { mutableStateOf("") }
        // Save passes size, kind, parsed length, note and quantity to store.add in that order,
        // then re-reads the list before closing.
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("入库") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The size chips scroll sideways because the full option list can be wider
                    // than the dialog.
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        NeedleOptions.ALL.forEach { o ->
                            FilterChip(selected = mm == o.mm, onClick = { mm = o.mm }, label = { Text(o.label) })
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NeedleKind.entries.forEach { k ->
                            FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(k.labelZh()) })
                        }
                    }
                    // The decimal keyboard is only a hint; any text is accepted here.
                    OutlinedTextField(length, { length = it }, label = { Text("长度 cm") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    // Non-digits are stripped as typed, so pasting "2.5" gives "25" and a minus
                    // sign cannot be entered.
                    OutlinedTextField(quantity, { quantity = it.filter(Char::isDigit) }, label = { Text("数量") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(note, { note = it }, label = { Text("备注") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    store.add(mm, kind, length.toDoubleOrNull(), note, quantity.toIntOrNull() ?: 1)
                    items = store.list()
                    adding = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("取消") } },
        )
    }
}
