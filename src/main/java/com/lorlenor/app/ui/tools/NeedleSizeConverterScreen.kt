/*
 * Shows a fixed needle-size conversion table inside a Scaffold whose top bar pops the back stack.
 * The content is a bold header row, a divider, then one row per NeedleTable entry in list order,
 * all in a vertically scrolling column. NeedleTableRow lays out the four strings of each row as
 * equal-width columns. The only state is the remembered scroll position.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar

/**
 * Each entry is built from four strings in column order: mm, US, UK, then the Japanese column. The
 * strings are displayed exactly as written, including "-", so the order of the list is the order
 * on screen.
 */
private val NeedleTable = listOf(
    NeedleRow("2.0", "0", "14", "-"),
    NeedleRow("2.1", "-", "-", "0"),
    NeedleRow("2.25", "1", "13", "-"),
    NeedleRow("2.4", "-", "-", "1"),
    NeedleRow("2.75", "2", "12", "-"),
    NeedleRow("2.7", "-", "-", "2"),
    NeedleRow("3.0", "-", "-", "3"),
    NeedleRow("3.25", "3", "10", "-"),
    NeedleRow("3.3", "-", "-", "4"),
    NeedleRow("3.5", "4", "9", "-"),
    NeedleRow("3.6", "-", "-", "5"),
    NeedleRow("3.75", "5", "9", "-"),
    NeedleRow("3.9", "-", "-", "6"),
    NeedleRow("4.0", "6", "8", "-"),
    NeedleRow("4.2", "-", "-", "7"),
    NeedleRow("4.5", "7", "7", "8"),
    NeedleRow("4.8", "-", "-", "9"),
    NeedleRow("5.0", "8", "6", "-"),
    NeedleRow("5.1", "-", "-", "10"),
    NeedleRow("5.4", "-", "-", "11"),
    NeedleRow("5.5", "9", "5", "-"),
    NeedleRow("5.7", "-", "-", "12"),
    NeedleRow("6.0", "10", "4", "13"),
    NeedleRow("6.3", "-", "-", "14"),
    NeedleRow("6.5", "10.5", "3", "-"),
    NeedleRow("6.6", "-", "-", "15"),
    NeedleRow("7.0", "-", "2", "-"),
    NeedleRow("8.0", "11", "0", "-"),
    NeedleRow("9.0", "13", "00", "-"),
    NeedleRow("10.0", "15", "000", "-"),
)

@Composable
fun NeedleSizeConverterScreen(navController: NavHostController) {
    // With zero contentWindowInsets the Scaffold adds no system-bar padding to the content, and
    // only the top bar's space arrives through the content padding.
    Scaffold(
        topBar = { CompactSubTopBar("针号换算", { navController.popBackStack() }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        // padding(it) comes first so the rows start below the top bar. verticalScroll is needed
        // because thirty rows can be taller than the screen.
        Column(modifier = Modifier.padding(it).padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
            // The header reuses NeedleRow so its labels pass through the same weighted cells as
            // the data and line up with them.
            NeedleTableRow(NeedleRow("mm", "US", "UK", "日本"), header = true)
            HorizontalDivider()
            NeedleTable.forEach { row -> NeedleTableRow(row, header = false) }
        }
    }
}

@Composable
private fun NeedleTableRow(row: NeedleRow, header: Boolean) {
    // The header flag only changes the font weight. Spacing and style are the same for every row.
    val weight = if (header) FontWeight.Bold else FontWeight.Normal
    Row(modifier = Modifier.padding(vertical = 6.dp)) {
        // This order must match the header's order. Each cell takes weight(1f), so the four cells
        // share the row width equally; for example, a 360dp row gives each cell 90dp.
        listOf(row.mm, row.us, row.uk, row.jp).forEach { cell ->
            Text(cell, modifier = Modifier.weight(1f), fontWeight = weight, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
