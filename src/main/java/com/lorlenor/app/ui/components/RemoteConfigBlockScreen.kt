/*
 * Shows a full-screen blocking surface whose text depends on the remote-config block reason. For
 * Maintenance it shows a heading and the reason's message. For UpdateRequired it shows a heading,
 * an update prompt that names the latest version, and a muted line with the minimum supported
 * version. It takes no callbacks, so it offers no button or action, and the caller decides when to
 * show or remove it.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorlenor.shared.domain.repository.RemoteConfigBlockReason

/**
 * Full-screen blocking UI for remote-config states (maintenance / force update).
 */
@Composable
fun RemoteConfigBlockScreen(reason: RemoteConfigBlockReason) {
    // Surface fills the whole window and supplies the themed background and content colour behind
    // the text.
    Surface(modifier = Modifier.fillMaxSize()) {
        // Content is centred on both axes, and the 32 dp padding keeps long, wrapped lines off the
        // screen edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (reason) {
                is RemoteConfigBlockReason.Maintenance -> {
                    Text(
                        text = "维护中",
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // The message is shown exactly as given, 16 dp below the heading.
                    Text(
                        text = reason.message,
                        modifier = Modifier.padding(top = 16.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                }
                is RemoteConfigBlockReason.UpdateRequired -> {
                    Text(
                        text = "需要更新",
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // The prompt names latestVersion, not minVersion. With latest 2.3.0 and
                    // minimum 2.0.0, the user is asked for 2.3.0, while the next line still
                    // reports 2.0.0.
                    Text(
                        text = "当前版本过低，请更新到 ${reason.latestVersion} 或更高版本后再使用。",
                        modifier = Modifier.padding(top = 16.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                    // The smaller style and onSurfaceVariant colour set this line apart as
                    // secondary detail.
                    Text(
                        text = "最低支持版本：${reason.minVersion}",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
