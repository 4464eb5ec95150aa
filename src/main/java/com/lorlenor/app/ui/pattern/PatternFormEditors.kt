package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlenor.app.ui.components.PicassoSectionTitle
import com.lorlenor.shared.domain.model.ParsedYarnInfo
import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.model.YarnLibProduct

/** Top-bar glyphs of the pattern edit screen: save and open the reader, or save and leave. */
object PatternEditIcons {
    @Composable
    fun Save() = Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = "保存并打开图解")

    @Composable
    fun Done() = Icon(Icons.Filled.Done, contentDescription = "保存")
}

/** Replaces the item at [index] in a copy of the list. */
private fun <T> List<T>.with(index: Int, item: T): List<T> = toMutableList().also { it[index] = item }

/** One-line text field that fills a share of its row. */
@Composable
private fun androidx.compose.foundation.layout.RowScope.Cell(value: String, label: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.weight(1f), label = { Text(label) }, singleLine = true)

/**
 * Yarn items of a pattern. With [onYarnLibLookup], each item gets a button that looks its brand up
 * in the yarn library and fills the blank fiber and weight from the product found.
 */
@Composable
fun ParsedYarnItemsEditor(
    items: List<ParsedYarnInfo>,
    onChange: (List<ParsedYarnInfo>) -> Unit,
    compact: Boolean = true,
    onYarnLibLookup: ((String) -> YarnLibProduct?)? = null,
) {
    PicassoSectionTitle("用线")
    items.forEachIndexed { index, item ->
        val set = { next: ParsedYarnInfo -> onChange(items.with(index, next)) }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Cell(item.role, "用途") { set(item.copy(role = it)) }
                Cell(item.brand, "品牌") { set(item.copy(brand = it)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Cell(item.fiber, "成分") { set(item.copy(fiber = it)) }
                Cell(item.weight, "粗细") { set(item.copy(weight = it)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Cell(item.quantity, "用量") { set(item.copy(quantity = it)) }
                if (!compact) Cell(item.colorCard, "色号") { set(item.copy(colorCard = it)) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onYarnLibLookup != null && item.brand.isNotBlank()) {
                    TextButton(onClick = {
                        onYarnLibLookup(item.brand)?.let { p ->
                            set(
                                item.copy(
                                    fiber = item.fiber.ifBlank { p.fiberParts.joinToString(" ") { "${it.type}${it.percent.toInt()}%" } },
                                    weight = item.weight.ifBlank { p.weight?.name.orEmpty() },
                                ),
                            )
                        }
                    }) { Text("查毛线库") }
                }
                TextButton(onClick = { onChange(items.filterIndexed { i, _ -> i != index }) }) { Text("删除") }
            }
        }
    }
    TextButton(onClick = { onChange(items + ParsedYarnInfo()) }) { Text("添加用线") }
}

/** Size chart rows: size label, measure and value. */
@Composable
fun SizeChartEditor(
    sizes: List<PatternSizeEntry>,
    onChange: (List<PatternSizeEntry>) -> Unit,
) {
    PicassoSectionTitle("尺码")
    sizes.forEachIndexed { index, entry ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Cell(entry.label, "尺码") { onChange(sizes.with(index, entry.copy(label = it))) }
            Cell(entry.measure, "部位") { onChange(sizes.with(index, entry.copy(measure = it))) }
            Cell(entry.value, "数值") { onChange(sizes.with(index, entry.copy(value = it))) }
            TextButton(onClick = { onChange(sizes.filterIndexed { i, _ -> i != index }) }) { Text("删除") }
        }
    }
    TextButton(onClick = { onChange(sizes + PatternSizeEntry(label = "", value = "")) }) { Text("添加尺码") }
}

/** Structure points of a pattern, one text field each. */
@Composable
fun StructurePointsEditor(
    points: List<String>,
    onChange: (List<String>) -> Unit,
) {
    PicassoSectionTitle("结构要点")
    points.forEachIndexed { index, point ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Cell(point, "要点 ${index + 1}") { onChange(points.with(index, it)) }
            TextButton(onClick = { onChange(points.filterIndexed { i, _ -> i != index }) }) { Text("删除") }
        }
    }
    TextButton(onClick = { onChange(points + "") }) { Text("添加要点") }
}
