package com.lorlenor.app.ui.me

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.app.ui.components.PicassoIcon
import com.lorlenor.app.ui.components.PicassoIconKind
import org.koin.compose.viewmodel.koinViewModel

/** 「我的」：专业版、备份与还原、关于、建议与反馈。 */
@Composable
fun MeScreen(navController: NavHostController, viewModel: MeViewModel = koinViewModel()) {
    val isPro by viewModel.isPro.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        MeEntry(PicassoIconKind.Pro, ProUi.TITLE, if (isPro) ProUi.STATUS_ACTIVE else ProUi.HEADING_LOCKED) {
            navController.navigate(Routes.PRO_UPGRADE)
        }
        MeEntry(PicassoIconKind.Backup, "备份与还原", "资料库 ZIP 导出、导入与网盘备份") {
            navController.navigate(Routes.ME_BACKUP)
        }
        MeEntry(PicassoIconKind.About, "关于", "隐私政策、用户协议、常见问题、更新日志") {
            navController.navigate(Routes.ME_ABOUT)
        }
        MeEntry(PicassoIconKind.Feedback, "建议与反馈", AppLinks.FEEDBACK_EMAIL) {
            navController.navigate(Routes.ME_FEEDBACK)
        }
    }
}

@Composable
private fun MeEntry(kind: PicassoIconKind?, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (kind != null) PicassoIcon(kind, size = 28.dp)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    HorizontalDivider()
}

@Composable
private fun MeSubPage(navController: NavHostController, title: String, content: @Composable () -> Unit) {
    Scaffold(
        topBar = { CompactSubTopBar(title = title, onBack = { navController.popBackStack() }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { content() }
    }
}

/** 备份与还原：本地 ZIP（系统文件选择器）与百度网盘备份。还原在重启后生效。 */
@Composable
fun MeBackupScreen(navController: NavHostController, viewModel: MeViewModel = koinViewModel()) {
    val busy by viewModel.libraryBusy.collectAsStateWithLifecycle()
    val message by viewModel.libraryMessage.collectAsStateWithLifecycle()
    val backups by viewModel.cloudBackups.collectAsStateWithLifecycle()
    val collector = remember(navController) { BackupRestoreCollector(navController) }
    LaunchedEffect(Unit) { viewModel.needBaiduLogin.collect(collector) }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { viewModel.exportLibrary(it.toString()) }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.importLibrary(it.toString()) }
    }
    MeSubPage(navController, "备份与还原") {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("资料库包含数据库与应用内的图片、PDF。导入会替换当前资料库并重启应用。", style = MaterialTheme.typography.bodyMedium)
            message?.let { Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium) }
            Button(onClick = { exportLauncher.launch("lorlenor-library.zip") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("导出资料库 ZIP")
            }
            OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/zip", "application/octet-stream")) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("从 ZIP 导入资料库")
            }
            Text("百度网盘", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
            Button(onClick = viewModel::exportLibraryToBaidu, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("备份到网盘")
            }
            OutlinedButton(onClick = viewModel::refreshCloudBackups, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("查看网盘备份")
            }
        }
        backups.forEach { entry ->
            MeEntry(null, entry.name, "点此从该备份还原") { if (!busy) viewModel.importLibraryFromBaidu(entry) }
        }
    }
}

/** 关于：产品主页与离线文档。 */
@Composable
fun AboutScreen(navController: NavHostController) {
    val uriHandler = LocalUriHandler.current
    MeSubPage(navController, "关于") {
        Text("LorleNor 线外", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
        listOf("privacy", "terms", "faq", "changelog").forEach { doc ->
            MeEntry(null, AboutDocs.content(doc).first, "") { navController.navigate(Routes.aboutDoc(doc)) }
        }
        TextButton(onClick = { runCatching { uriHandler.openUri(AppLinks.PRODUCT_HOME) } }, modifier = Modifier.padding(8.dp)) {
            Text(AppLinks.PRODUCT_HOME)
        }
    }
}

@Composable
fun AboutDocScreen(navController: NavHostController, doc: String) {
    val (title, body) = AboutDocs.content(doc)
    MeSubPage(navController, title) {
        Text(body, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp))
    }
}

/** 建议与反馈：邮件、产品主页与小红书。 */
@Composable
fun FeedbackScreen(navController: NavHostController) {
    val uriHandler = LocalUriHandler.current
    MeSubPage(navController, "建议与反馈") {
        MeEntry(PicassoIconKind.Feedback, "发邮件给我们", AppLinks.FEEDBACK_EMAIL) {
            runCatching { uriHandler.openUri(AppLinks.MAILTO_FEEDBACK) }
        }
        MeEntry(null, "产品主页", AppLinks.PRODUCT_HOME) { runCatching { uriHandler.openUri(AppLinks.PRODUCT_HOME) } }
        MeEntry(null, "在小红书搜索 LorleNor", "") { runCatching { uriHandler.openUri(AppLinks.XIAOHONGSHU_SEARCH) } }
    }
}
