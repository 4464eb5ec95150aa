/*
 * Draws a knitting row-counter panel as three labeled, bordered boxes side by side: the current
 * row with an add button, the rule's signed stitch change, and completed times out of the rule's
 * total with a complete button. KnitRowCounterHud reads all its values from a
 * KnitRowCounterSnapshot and only reports taps through onAddRow and onComplete, so the caller
 * changes the state and must pass a new snapshot to update the display. The compact flag shrinks
 * text, boxes, buttons, gaps and padding together. CounterDigitColumn lays out each column and
 * takes its button, or an equal-height spacer, as a footer slot.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 警告提示背景色（半透明） */
val RowCounterWarnTint = Color(0x33E57373)

@Composable
fun KnitRowCounterHud(
    snapshot: KnitRowCounterSnapshot,
    compact: Boolean,
    onAddRow: () -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every size here switches on compact; for example, compact gives 22.sp digits in 52.dp boxes,
    // otherwise 40.sp digits in 92.dp boxes.
    val labelStyle = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelLarge
    val numberSize = if (compact) 22.sp else 40.sp
    val boxSize = if (compact) 52.dp else 92.dp
    val btnSize = if (compact) 36.dp else 48.dp
    val colGap = if (compact) 6.dp else 16.dp

    // The sign comes from isIncrease and the number from stitchCount, so an increase rule of 3
    // shows "+3" and a decrease rule of 2 shows "-2".
    val ruleSummary = "${if (snapshot.rule.isIncrease) "+" else "-"}${snapshot.rule.stitchCount}"
    val warn = snapshot.shouldWarn

    // The tint is applied before the padding, so it also fills the padded edge around the columns.
    Column(
        modifier = modifier
            .then(if (warn) Modifier.background(RowCounterWarnTint) else Modifier)
            .padding(if (compact) 10.dp else 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The columns share colGap spacing and are centered as a group. The third column passes a
        // smaller font (18.sp or 28.sp) because its value holds two numbers and a slash.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(colGap, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // 列1：行 + 号（数字 | 按钮）
            CounterDigitColumn(
                label = "行",
                value = snapshot.currentRow.toString(),
                labelStyle = labelStyle,
                numberSize = numberSize,
                boxSize = boxSize,
            ) {
                // Adding rows is disabled once snapshot.allDone is true.
                FilledIconButton(
                    onClick = onAddRow,
                    modifier = Modifier.size(btnSize),
                    enabled = !snapshot.allDone,
                ) {
                    Icon(Icons.Default.Add, contentDescription = "行数+1")
                }
            }

            // 列2：针数（数字正中，按钮占位等高）
            CounterDigitColumn(
                label = "针数",
                value = ruleSummary,
                labelStyle = labelStyle,
                numberSize = numberSize,
                boxSize = boxSize,
            ) {
                // The spacer matches the button height so all three columns have the same height,
                // and with Top alignment their boxes line up.
                Spacer(Modifier.height(btnSize))
            }

            // 列3：当前次数 + 完成本次规则
            CounterDigitColumn(
                label = "次数",
                value = "${snapshot.completedTimes}/${snapshot.rule.times}",
                labelStyle = labelStyle,
                numberSize = if (compact) 18.sp else 28.sp,
                boxSize = boxSize,
            ) {
                // The button is enabled only while snapshot.isOnPendingChangeRow() returns true.
                // Its disabled colors are set explicitly, so the disabled button shows
                // surfaceVariant instead of the secondary container.
                FilledIconButton(
                    onClick = onComplete,
                    modifier = Modifier.size(btnSize),
                    enabled = snapshot.isOnPendingChangeRow(),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.secondary,
                        contentColor = MaterialTheme.colorScheme.onSecondary,
                        disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                ) {
                    Icon(Icons.Default.Check, contentDescription = "完成本次")
                }
            }
        }
    }
}

/**
 * Stacks a label, a fixed-size square with the value centered on one line, and the footer. Because
 * of maxLines = 1, a value too wide for boxSize is not wrapped onto a second line.
 */
@Composable
private fun CounterDigitColumn(
    label: String,
    value: String,
    labelStyle: TextStyle,
    numberSize: TextUnit,
    boxSize: Dp,
    footer: @Composable () -> Unit,
) {
    val boxShape = RoundedCornerShape(10.dp)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label,
            style = labelStyle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .size(boxSize)
                .border(1.5.dp, MaterialTheme.colorScheme.outline, boxShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = value,
                fontSize = numberSize,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The footer is drawn last, below an 8.dp gap. KnitRowCounterHud passes either a button or
        // a spacer of btnSize here.
        footer()
    }
}
