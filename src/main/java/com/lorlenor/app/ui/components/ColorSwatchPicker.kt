/*
 * Draws the yarn color palette as tappable rounded swatches and builds several pickers on top of
 * it. These are a single-choice field with an optional free-text name, a multi-choice color-family
 * field, a compact inline grid, and a multi-strand picker that adds custom swatches and an "other"
 * mode. Every picker matches selection by comparing each swatch's nameZh with the caller's names,
 * ignoring case. Taps go out through callbacks, so the caller owns the selection. Locally they
 * keep only whether a dialog or the other mode is open and any half-typed custom name, and
 * parseHexColor turns each swatch's hex string into its fill.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorlenor.shared.domain.model.YarnColorPalette
import com.lorlenor.shared.domain.model.YarnColorSwatch

/**
 * Shared swatch grid, used inside both dialogs. A swatch is highlighted when it matches
 * selectedName or any entry of selectedNames. With a null name and an empty list nothing is
 * highlighted, and duplicates in selectedNames change nothing because any() only asks whether one
 * matches.
 */
@Composable
fun ColorSwatchPicker(
    selectedName: String?,
    onSelect: (YarnColorSwatch) -> Unit,
    modifier: Modifier = Modifier,
    selectedNames: Collection<String> = emptyList()
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        YarnColorPalette.ALL.forEach { swatch ->
            val isSelected = selectedName.equals(swatch.nameZh, ignoreCase = true) ||
                selectedNames.any { it.equals(swatch.nameZh, ignoreCase = true) }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // clip runs before background and clickable, so both the fill and the touch ripple
                // follow the rounded corners. Selected swatches get a 2dp primary border and the
                // rest a 1dp faded outline.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(parseHexColor(swatch.hex))
                        .border(
                            width = if (isSelected) 2.dp else 1.dp,
                            color = if (isSelected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                            shape = RoundedCornerShape(6.dp)
                        )
                        .clickable { onSelect(swatch) }
                )
                Text(
                    text = swatch.nameZh,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
    }
}

/**
 * Single-choice field. The chosen swatch shows as a chip, and tapping that chip calls onClear.
 * When onSelectCustom is null the dialog offers no free-text name.
 */
@Composable
fun ColorSwatchPickerField(
    selectedName: String?,
    selectedHex: String?,
    onSelect: (YarnColorSwatch) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "颜色",
    onSelectCustom: ((String) -> Unit)? = null
) {
    // remember, not rememberSaveable, so the dialog's open state is lost on configuration change.
    var showPicker by remember { mutableStateOf(false) }
    // The typed custom name outlives closing the dialog. It is cleared only after a successful
    // custom submit.
    var customName by remember { mutableStateOf("") }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.labelLarge)

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A blank or whitespace-only name counts as no choice, here and in the hint at the
            // bottom, so no chip appears for it.
            if (!selectedName.isNullOrBlank()) {
                // The chip's icon color comes from selectedHex, then from the palette entry with
                // the same name, then from a fixed fallback hex. A custom name saved without a hex
                // therefore shows the fallback.
                FilterChip(
                    selected = true,
                    onClick = onClear,
                    label = { Text(selectedName) },
                    leadingIcon = {
                        val hex = selectedHex ?: YarnColorPalette.findByName(selectedName)?.hex
                        Box(
                            modifier = Modifier
                                .size(14.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(parseHexColor(hex ?: "#CCCCCC"))
                        )
                    }
                )
            }
            // The same button opens the dialog whether or not a color is set; only its label
            // changes.
            TextButton(onClick = { showPicker = true }) {
                Text(if (selectedName.isNullOrBlank()) "选择颜色" else "重新选择")
            }
        }

        if (selectedName.isNullOrBlank()) {
            Text(
                "点「选择颜色」从色谱中挑选，选后仅保留已选项",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    // The dialog is composed only while showPicker is true. Confirm and dismiss both just hide it
    // without touching the selection.
    if (showPicker) {
        AlertDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(onClick = { showPicker = false }) { Text("完成") }
            },
            title = { Text("选择颜色") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Picking a swatch reports it and closes the dialog at once, so this field
                    // yields exactly one choice per opening.
                    ColorSwatchPicker(
                        selectedName = selectedName,
                        onSelect = { swatch ->
                            onSelect(swatch)
                            showPicker = false
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (onSelectCustom != null) {
                        OutlinedTextField(
                            value = customName,
                            onValueChange = { customName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("自定义颜色名") },
                            placeholder = { Text("如：莫兰迪粉") },
                            singleLine = true
                        )
                        // Blank input is blocked twice: the button is disabled, and onClick checks
                        // the trimmed name again. A submit sends the trimmed text, for example "
                        // abc " becomes "abc".
                        TextButton(
                            onClick = {
                                val name = customName.trim()
                                if (name.isNotEmpty()) {
                                    onSelectCustom(name)
                                    customName = ""
                                    showPicker = false
                                }
                            },
                            enabled = customName.trim().isNotEmpty()
                        ) { Text("使用此颜色") }
                    }
                }
            }
        )
    }
}

/**
 * Multi-choice field whose list belongs to the caller. Each chip calls onToggle with its name, and
 * the caller decides how that changes the list.
 */
@Composable
fun ColorFamilyPickerField(
    selectedNames: List<String>,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "色系"
) {
    var showPicker by remember { mutableStateOf(false) }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            selectedNames.forEach { name ->
                val swatch = YarnColorPalette.findByName(name)
                // Names not found in the palette still get a chip, but with no color icon at all
                // rather than a fallback color.
                FilterChip(
                    selected = true,
                    onClick = { onToggle(name) },
                    label = { Text(name) },
                    leadingIcon = if (swatch != null) {
                        {
                            Box(
                                modifier = Modifier
                                    .size(14.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(parseHexColor(swatch.hex))
                            )
                        }
                    } else null
                )
            }
            TextButton(onClick = { showPicker = true }) {
                Text(if (selectedNames.isEmpty()) "选择色系" else "继续选择")
            }
        }
        if (selectedNames.isEmpty()) {
            Text(
                "点「选择色系」从色谱中挑选，选后仅保留已选项",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    if (showPicker) {
        // Unlike the single-choice field, tapping a swatch here does not close the dialog, so
        // several families can be toggled in one visit. Highlights follow selectedNames because
        // selectedName is passed as null.
        AlertDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(onClick = { showPicker = false }) { Text("完成") }
            },
            title = { Text("选择色系") },
            text = {
                ColorSwatchPicker(
                    selectedName = null,
                    onSelect = { swatch -> onToggle(swatch.nameZh) },
                    modifier = Modifier.fillMaxWidth(),
                    selectedNames = selectedNames
                )
            }
        )
    }
}

/**
 * Removes one leading '#' and reads the rest as base-16. Unparsable text, including an empty
 * string, gives Gray. Only exactly six digits produce a color, so 3- or 8-digit forms also give
 * Gray. Example: "#FF8000" gives 0xFF8000, and its channels are red 0xFF/255 = 1.0, green 0x80/255
 * ≈ 0.502 and blue 0, with alpha left opaque.
 */
fun parseHexColor(hex: String): Color {
    val cleaned = hex.removePrefix("#")
    val value = cleaned.toLongOrNull(16) ?: return Color.Gray
    return if (cleaned.length == 6) {
        Color(
            red = ((value shr 16) and 0xFFL) / 255f,
            green = ((value shr 8) and 0xFFL) / 255f,
            blue = (value and 0xFFL) / 255f
        )
    } else {
        Color.Gray
    }
}

/**
 * Inline, label-free version of the grid with smaller tiles and no dialog. Each tap sends the
 * swatch's nameZh to onToggle, and highlighting comes only from selectedNames.
 */
@Composable
fun PatternColorFamilyPicker(
    selectedNames: List<String>,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        YarnColorPalette.ALL.forEach { swatch ->
            val isSelected = selectedNames.any { it.equals(swatch.nameZh, ignoreCase = true) }
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(parseHexColor(swatch.hex))
                    .border(
                        width = if (isSelected) 2.dp else 1.dp,
                        color = if (isSelected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                        shape = RoundedCornerShape(4.dp)
                    )
                    .clickable { onToggle(swatch.nameZh) }
            )
        }
    }
}

/**
 * Multi-select picker for several strands. The palette plus customSwatches form one grid, and an
 * "other" tile switches to free-text and image color picking. The text field's content is held
 * entirely by the caller through colorText.
 */
@Composable
fun YarnColorMultiPicker(
    selectedNames: List<String>,
    colorText: String,
    customSwatches: List<YarnColorSwatch>,
    onToggle: (YarnColorSwatch) -> Unit,
    onColorTextChange: (String) -> Unit,
    onPickCustomImage: () -> Unit,
    modifier: Modifier = Modifier
) {
    var otherMode by remember { mutableStateOf(false) }
    // The combined list is rebuilt only when the customSwatches instance changes, and custom
    // swatches always follow the palette. Since matching is by name, a custom swatch sharing a
    // nameZh with a palette entry lights up together with it.
    val allSwatches = remember(customSwatches) { YarnColorPalette.ALL + customSwatches }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("颜色（可多选，对应多股）", style = MaterialTheme.typography.labelLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            allSwatches.forEach { swatch ->
                val selected = selectedNames.any { it.equals(swatch.nameZh, ignoreCase = true) } && !otherMode
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(parseHexColor(swatch.hex))
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            color = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                            shape = RoundedCornerShape(4.dp)
                        )
                        .clickable {
                            // Tapping any swatch leaves other mode first, so the existing
                            // highlights come back along with the toggle.
                            otherMode = false
                            onToggle(swatch)
                        }
                )
            }
            // The "other" tile only turns the mode on. Tapping it again keeps it on, and only a
            // swatch tap turns it off.
            Box(
                modifier = Modifier
                    .heightIn(min = 22.dp)
                    .padding(horizontal = 2.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(
                        if (otherMode) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                        else MaterialTheme.colorScheme.surfaceVariant
                    )
                    .border(
                        width = if (otherMode) 2.dp else 1.dp,
                        color = if (otherMode) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                        shape = RoundedCornerShape(4.dp)
                    )
                    .clickable { otherMode = true }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("其它", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface)
            }
        }

        // This component never writes swatch names into the field. What it shows is whatever the
        // caller passes as colorText, and only the placeholder depends on the mode.
        OutlinedTextField(
            value = colorText,
            onValueChange = onColorTextChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("颜色") },
            placeholder = {
                Text(if (otherMode) "输入自定义颜色名称" else "选中后显示颜色名称")
            },
            singleLine = true
        )

        // The image button and its hint appear only in other mode. The button just calls
        // onPickCustomImage, and any swatch that results must come back through customSwatches to
        // be shown.
        if (otherMode) {
            OutlinedButton(onClick = onPickCustomImage, modifier = Modifier.fillMaxWidth()) {
                Text("从图片取色（选图 → 框选区域）")
            }
            Text(
                "选图后框选区域，平均色会加入色谱，之后可直接点选",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
