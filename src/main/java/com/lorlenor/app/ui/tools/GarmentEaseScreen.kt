/*
 * Shows a garment ease screen: the user's saved bust measurement, then one block per ease row with
 * its ease range and, where available, a suggested finished-bust range. Both values come from
 * GarmentEaseViewModel as flows and are re-read on each emission. The top-bar action leads to the
 * body-measurement entry route, and the back arrow pops this screen.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun GarmentEaseScreen(
    navController: NavHostController,
    viewModel: GarmentEaseViewModel = koinViewModel(),
) {
    // Both flows are collected only while the lifecycle is active, and any new emission recomposes
    // the screen. body may be null.
    val body by viewModel.body.collectAsStateWithLifecycle()
    val rows by viewModel.rows.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = "版型放松度",
                onBack = { navController.popBackStack() },
            ) {
                // Opens the "tools/body" route, the entry screen that the placeholder text below
                // asks the user to fill in.
                TextButton(onClick = { navController.navigate("tools/body") }) {
                    Text("录入")
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // If body or its bust is null, a prompt to save body measurements appears instead.
            // Otherwise a bust of 88 reads "88cm".
            Text(
                "当前胸围：${body?.bust?.let { "${it}cm" } ?: "未填写（请先保存身材尺寸）"}",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Gives the formula behind the suggested range, in text dimmed to 70% alpha.
            Text(
                "成品胸围 = 胸围 + 放松量",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            )
            // Rows sit in a scrolling Column rather than a lazy list, so every row is composed at
            // once.
            rows.forEach { row ->
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(row.easeId.labelZh, style = MaterialTheme.typography.titleMedium)
                    Text("放松 ${row.easeId.bustEaseMinCm}–${row.easeId.bustEaseMaxCm} cm")
                    // The suggested range needs both bounds. A row with either bound null shows
                    // only its name and ease range.
                    if (row.minBust != null && row.maxBust != null) {
                        Text("建议成品胸围 ${row.minBust}–${row.maxBust} cm")
                    }
                }
                // A divider is drawn after each row, including the last one.
                HorizontalDivider()
            }
        }
    }
}
