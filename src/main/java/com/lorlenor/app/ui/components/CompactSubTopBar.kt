/*
 * Renders a compact Material 3 top app bar for secondary screens. It has a single-line small
 * title, a 40dp back button that calls onBack, and an actions slot that stays empty unless the
 * caller supplies content. Only status bar insets are applied, and the bar's expanded height is
 * set to 44dp.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorlenor.app.ui.backIcon

/**
 * The opt-in is required because TopAppBar with these parameters is marked experimental in
 * Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompactSubTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = { compactSubTopBarActions() },
) {
    // With expandedHeight at 44dp and one line of titleSmall text, a long title ends in an
    // ellipsis instead of wrapping or growing the bar.
    TopAppBar(
        title = {
            Text(
                title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
        },
        navigationIcon = {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(40.dp),
            ) { backIcon() }
        },
        actions = actions,
        windowInsets = WindowInsets.statusBars,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        expandedHeight = 44.dp,
    )
}

/** The default actions of [CompactSubTopBar]: none. */
@Composable
internal fun RowScope.compactSubTopBarActions() {}
