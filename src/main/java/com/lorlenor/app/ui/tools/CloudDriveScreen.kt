/*
 * Shows the Baidu cloud drive screen, which lets the user browse remote files and import a PDF
 * from them. One immutable state snapshot from CloudDriveViewModel drives everything, and every
 * user action is forwarded to a view-model method. The screen first picks a main pane: not
 * configured, logged out, or the file browser. It then layers three overlays on top: an import
 * progress overlay, a full-screen OAuth dialog wrapping BaiduOAuthWebView, and an error alert.
 * After an import, a one-shot flag makes the screen navigate to the import route.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.cloud.BaiduOAuthWebView
import com.lorlenor.app.cloud.BaiduPanEntry
import com.lorlenor.app.ui.components.CompactSubTopBar
import org.koin.compose.viewmodel.koinViewModel

/**
 * 我的云盘（百度网盘）：浏览网盘文件并导入 PDF。
 */
@Composable
fun CloudDriveScreen(
    navController: NavHostController,
    viewModel: CloudDriveViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the UI
    // only reacts to state while it is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // 导入完成后跳转到导入页
    LaunchedEffect(state.navigateToImport) {
        // The effect restarts only when pendingImportNavigate changes. It hands the flag back
        // through consumeImportNavigate before calling navigate, so the flag is acknowledged
        // before the destination is pushed.
        if (state.navigateToImport) {
            viewModel.consumeImportNavigate()
            navController.navigate("pattern/import")
        }
    }

    // contentWindowInsets is zeroed, so the padding passed to the content reflects the top bar
    // only and not the system bars.
    Scaffold(
        topBar = {
            CompactSubTopBar(
                title = "我的云盘",
                onBack = { navController.popBackStack() },
                actions = {
                    if (state.loggedIn) {
                        // The top-bar refresh calls refreshDir, while the pane's own refresh
                        // button calls openDir(currentDir); both exist only while logged in.
                        IconButton(onClick = viewModel::searchPdfs) {
                            Icon(Icons.Filled.Search, "搜索 PDF")
                        }
                        IconButton(onClick = viewModel::refreshDir) {
                            Icon(Icons.Filled.Refresh, "刷新")
                        }
                        IconButton(onClick = viewModel::logout) {
                            Icon(Icons.AutoMirrored.Filled.Logout, "退出")
                        }
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The order matters: configuration is checked before login, so an unconfigured app
            // never offers a login button even if loggedIn were true.
            when {
                !state.configured -> NotConfiguredPane()
                !state.loggedIn -> LoggedOutPane(
                    onLogin = viewModel::startLogin,
                    loading = state.loading,
                )
                else -> FileBrowserPane(
                    state = state,
                    onOpenDir = viewModel::openDir,
                    onGoUp = viewModel::goUp,
                    onImport = viewModel::importPdf,
                    onPdfOnly = viewModel::setPdfOnly,
                    onRefresh = { viewModel.openDir(state.currentDir) },
                )
            }

            // The overlay is drawn in the same Box after the pane, so it sits on top of the list.
            // Rows are separately disabled through enabled = !state.importing, so taps cannot
            // start a second import.
            if (state.importing) {
                Column(
                    Modifier.align(Alignment.Center).fillMaxWidth().padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    // importProgress falls back to a generic message when it is null.
                    Text(state.importingName ?: "正在导入…", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }

    // Both conditions are required. The authUrl!! below relies on this null check reading the same
    // state snapshot within this composition.
    if (state.showAuth && state.authUrl != null) {
        Dialog(
            onDismissRequest = viewModel::dismissAuth,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Scaffold(
                topBar = {
                    CompactSubTopBar(
                        title = "百度网盘授权",
                        onBack = viewModel::dismissAuth,
                    )
                },
            ) { inner ->
                Box(Modifier.fillMaxSize().padding(inner)) {
                    // 在应用内 WebView 中完成授权
                    BaiduOAuthWebView(
                        authorizeUrl = state.authUrl!!,
                        onRedirect = viewModel::onOAuthRedirect,
                        onPageError = { },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // This spinner covers the WebView while loading is true after a code has been
                    // captured.
                    if (state.loading) {
                        Column(
                            Modifier.align(Alignment.Center).padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator()
                            Text("正在自动完成登录…", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }

    // The alert appears whenever error is non-null. Both outside dismissal and the confirm button
    // call clearError, which is the only way shown here to close it.
    state.errorMessage?.let { err ->
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            confirmButton = {
                TextButton(onClick = viewModel::clearError) { Text("知道了") }
            },
            title = { Text("提示") },
            text = { Text(err) },
        )
    }
}

/**
 * Shown when the view model reports the drive integration as not configured; it offers setup
 * instructions only, with no actions.
 */
@Composable
private fun NotConfiguredPane() {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Icon(
            Icons.Outlined.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text("尚未配置百度网盘应用", style = MaterialTheme.typography.titleMedium)
        // trimIndent removes the common leading indentation of the raw string, so the numbered
        // steps render flush left with their relative indentation kept.
        Text(
            """
            1. 打开 pan.baidu.com/union 创建应用，开通「网盘」能力
            2. 移动端默认用官方 oob 回调，控制台可不填自定义地址
               （若填自定义地址须 http/https，且与 App 请求完全一致，改完约 1 小时生效）
            3. 在 local.properties 写入 AppKey / Secret / AppName 后重装
            4. 登录授权后会自动完成，无需复制授权码
            """.trimIndent(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The login pane for a configured but logged-out state; the single action starts OAuth through
 * onLogin.
 */
@Composable
private fun LoggedOutPane(onLogin: () -> Unit, loading: Boolean) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "登录百度网盘后，可浏览网盘中的 PDF 并导入为图解。授权成功后会自动完成，无需复制授权码。",
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            "当前使用官方 oob 自动回调。若只能访问「我的应用数据」，请把 PDF 放到该应用文件夹，或用顶栏搜索。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // While loading, the button is replaced by a progress bar, which prevents a second
        // beginOAuth call during an authorization already in progress.
        if (loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            Button(onClick = onLogin) {
                Icon(Icons.Filled.OpenInBrowser, null, modifier = Modifier.padding(end = 8.dp).size(18.dp))
                Text("登录百度网盘")
            }
        }
    }
}

/**
 * The file browser is stateless and draws purely from the passed state, reporting navigation,
 * import, filter and refresh through callbacks.
 */
@Composable
private fun FileBrowserPane(
    state: CloudDriveUiState,
    onOpenDir: (String) -> Unit,
    onGoUp: () -> Unit,
    onImport: (BaiduPanEntry) -> Unit,
    onPdfOnly: (Boolean) -> Unit,
    onRefresh: () -> Unit,
) {
    // When pdfOnly is set, directories are kept alongside PDFs so the user can still navigate. For
    // example, the entries [folder A, a.pdf, b.jpg] become [folder A, a.pdf].
    val visible = if (state.pdfOnly) state.entries.filter { it.isDir || it.isPdf } else state.entries

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // If accountName is blank, only the generic logged-in label is shown.
                Text(
                    if (state.baiduName.isNotBlank()) "已登录 · ${state.baiduName}" else "已登录",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // 当前路径
                Text(
                    state.currentDir,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                )
            }
            // The chip toggles by sending the negation of the current flag; the actual filtering
            // happens above in visible.
            FilterChip(
                selected = state.pdfOnly,
                onClick = { onPdfOnly(!state.pdfOnly) },
                label = { Text("只看PDF") },
            )
        }

        Row(
            Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Going up requires at least two entries in pathStack, because the root alone cannot
            // go higher. The button is also disabled whenever currentDir begins with the text 搜索.
            TextButton(onClick = onGoUp, enabled = state.pathStack.size > 1 && !state.currentDir.startsWith("搜索")) {
                Text("上一级")
            }
            // Refresh is disabled while loading, but the root button stays enabled and can start a
            // new load at any time.
            TextButton(onClick = onRefresh, enabled = !state.loading) { Text("刷新") }
            TextButton(onClick = { onOpenDir("/") }) { Text("根目录") }
        }

        HorizontalDivider()

        when {
            // The spinner replaces the list only when nothing is visible yet. During a reload with
            // existing entries, the old list stays on screen.
            state.loading && visible.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            // This text appears both for a truly empty directory and when pdfOnly hides every
            // entry.
            visible.isEmpty() -> Text(
                "此目录没有可显示的文件。可点「上级 / 根目录」，或用顶栏搜索 PDF。",
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            else -> LazyColumn(Modifier.fillMaxSize()) {
                // LazyColumn requires item keys to be unique within the list. Combining fsId with
                // path keeps the keys distinct when the two entries differ in either field.
                items(visible, key = { "${it.fsId}-${it.path}" }) { entry ->
                    CloudFileRow(
                        entry = entry,
                        enabled = !state.importing,
                        onClick = {
                            when {
                                // Directories navigate and PDFs import. Other files keep a
                                // clickable row, but a tap on them does nothing.
                                entry.isDir -> onOpenDir(entry.path)
                                entry.isPdf -> onImport(entry)
                                else -> Unit
                            }
                        },
                    )
                }
                // A trailing spacer leaves room below the last row.
                item { Spacer(Modifier.padding(bottom = 24.dp)) }
            }
        }
    }
}

/**
 * Draws one entry as a tappable row: folder or file icon, name, size for files, and an import
 * label for PDFs.
 */
@Composable
private fun CloudFileRow(
    entry: BaiduPanEntry,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Directories get the folder icon in the primary colour, and all other entries get a muted
        // file icon.
        Icon(
            imageVector = if (entry.isDir) Icons.Outlined.Folder else Icons.AutoMirrored.Outlined.InsertDriveFile,
            contentDescription = null,
            tint = if (entry.isDir) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(Modifier.weight(1f)) {
            Text(entry.name, style = MaterialTheme.typography.bodyLarge, maxLines = 2)
            // Size is shown only for files, since a directory's size value is not displayed.
            if (!entry.isDir) {
                Text(
                    formatSize(entry.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The import label marks exactly the entries whose click triggers onImport.
        if (entry.isPdf) {
            Text(
                "导入",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Uses 1024-based units. For example, 512 gives "512 B". 1536 gives 1536 / 1024 = 1 with integer
 * division, so "1 KB" and the fraction is dropped. 5242880 gives 5.0, so "5.0 MB". Negative values
 * fall into the bytes branch, and format follows the default locale's decimal separator.
 */
private fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
}
