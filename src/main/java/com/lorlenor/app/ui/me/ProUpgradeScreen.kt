/*
 * Lets the user unlock the pro tier, either by paying through an external payment page or by
 * entering an activation code. The screen collects pro status, entitlement, billing message, busy
 * flag and pending order id from MeViewModel flows and sends every button press back to the view
 * model. Payment URLs arrive on the view model's openPayUrl flow and are opened with the platform
 * URI handler. Each resume of the screen, for example on returning from the payment page, is
 * reported to the view model. Once pro is active, a dialog shows the entitlement with a masked
 * token and a formatted unlock time.
 */
package com.lorlenor.app.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lorlenor.app.ui.components.CompactSubTopBar
import com.lorlenor.shared.domain.service.PayChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun ProUpgradeScreen(
    navController: NavHostController,
    viewModel: MeViewModel = koinViewModel(),
) {
    // These values are collected only while the lifecycle is at least STARTED, so nothing is
    // collected while the app is in the background.
    val isPro by viewModel.isPro.collectAsStateWithLifecycle()
    val entitlement by viewModel.entitlement.collectAsStateWithLifecycle()
    val billingMessage by viewModel.billingMessage.collectAsStateWithLifecycle()
    val billingBusy by viewModel.billingBusy.collectAsStateWithLifecycle()
    val pendingOrderId by viewModel.pendingOrderId.collectAsStateWithLifecycle()
    // This flag is held with remember, not rememberSaveable, so an open dialog closes after a
    // configuration change.
    var showActivation by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The Unit key makes this run once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.refreshEntitlement() }
    // This collector lives as long as the screen is composed, so URLs emitted while the screen is
    // gone are not opened here. If openUri throws, the exception is caught and the billing message
    // is cleared instead.
    LaunchedEffect(Unit) {
        viewModel.openPayUrl.collect { url ->
            runCatching { uriHandler.openUri(url) }.onFailure { viewModel.clearBillingMessage() }
        }
    }
    // The effect is keyed on the lifecycle owner, so a new owner gets a fresh observer. onDispose
    // removes the observer so the lifecycle does not hold this screen. An observer added while the
    // owner is already resumed receives a catch-up ON_RESUME, so onProPayScreenResumed also runs
    // once right after registration.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.onProPayScreenResumed()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = {
            CompactSubTopBar(title = "专业版", onBack = { navController.popBackStack() })
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(if (isPro) "已激活专业版" else "激活 LorleNor 专业版", style = MaterialTheme.typography.titleMedium)
            Text(
                "专业版解锁报告、图表、分享模板与进阶编织工具，一次买断，本机永久可用。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text("专业版功能", style = MaterialTheme.typography.titleSmall)
            ProUi.FEATURES.forEach { item ->
                Text("◆ $item", style = MaterialTheme.typography.bodyMedium)
            }
            billingMessage?.let { msg ->
                Text(msg, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)
            }

            if (isPro) {
                Text("当前设备已激活专业版", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
                // The refresh is requested before the dialog opens. The dialog reads the
                // entitlement state, so it redraws with the new value when the refresh completes.
                Button(
                    onClick = {
                        viewModel.refreshEntitlement()
                        showActivation = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("查看激活信息") }
            } else {
                Text("应用内付款激活", style = MaterialTheme.typography.titleSmall)
                Text(
                    "将打开付款页：向收款账号转账后确认，即可激活本机专业版。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both channel buttons are disabled while billingBusy is true, so a second
                    // payment cannot be started during one in progress.
                    Button(
                        onClick = { viewModel.startInAppPay(PayChannel.Alipay) },
                        modifier = Modifier.weight(1f),
                        enabled = !billingBusy,
                    ) { Text(if (billingBusy) "处理中…" else "支付宝") }
                    Button(
                        onClick = { viewModel.startInAppPay(PayChannel.Wechat) },
                        modifier = Modifier.weight(1f),
                        enabled = !billingBusy,
                    ) { Text(if (billingBusy) "处理中…" else "微信支付") }
                }

                // The re-open and cancel actions appear only when the pending order id is neither
                // null nor blank.
                if (!pendingOrderId.isNullOrBlank()) {
                    OutlinedButton(
                        onClick = viewModel::confirmPendingPay,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !billingBusy,
                    ) { Text("重新打开支付页") }
                    OutlinedButton(
                        onClick = viewModel::cancelPendingPay,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !billingBusy,
                    ) { Text("取消本次付款") }
                }

                Text("或使用激活码", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
                // This draft exists only inside the non-pro branch, so it is lost once isPro turns
                // true or after a configuration change. Every keystroke is also copied to the view
                // model.
                var licenseCode by remember { mutableStateOf("") }
                OutlinedTextField(
                    value = licenseCode,
                    onValueChange = { licenseCode = it; viewModel.updateLicenseCodeDraft(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("激活码") },
                    placeholder = { Text("粘贴激活码后点击解锁") },
                    singleLine = true,
                )
                // The draft is pushed again just before activation, so the view model acts on
                // exactly the text shown in the field.
                OutlinedButton(
                    onClick = {
                        viewModel.updateLicenseCodeDraft(licenseCode)
                        viewModel.activateWithLicenseCode()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !billingBusy && licenseCode.isNotBlank(),
                ) { Text(if (billingBusy) "处理中…" else "使用激活码解锁") }
            }
        }
    }

    if (showActivation) {
        val ent = entitlement
        // If either the entitlement or its unlock time is null, the dialog shows "-".
        val boundAt = ent?.unlockedAt?.let { formatUnlockedAt(it) } ?: "-"
        AlertDialog(
            onDismissRequest = { showActivation = false },
            confirmButton = { TextButton(onClick = { showActivation = false }) { Text("关闭") } },
            title = { Text("激活 / 绑定信息") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("已绑定设备：本机")
                    Text("产品 ID：${ent?.productId ?: "-"}")
                    Text("凭证：${maskToken(ent?.purchaseToken)}")
                    Text("激活时间：$boundAt")
                    Text(
                        "可在产品主页查询激活码已绑定的设备列表。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}

/**
 * Trims the token and hides its middle. A null or blank token gives "-". A token of 1 to 8
 * characters gives "****", so none of it is shown. Longer tokens keep the first and last four
 * characters, for example "abcdefghij" becomes "abcd****ghij".
 */
private fun maskToken(token: String?): String {
    val t = token?.trim().orEmpty()
    if (t.isEmpty()) return "-"
    if (t.length <= 8) return "****"
    return "${t.take(4)}****${t.takeLast(4)}"
}

/**
 * Formats epoch milliseconds as year-month-day hour:minute in the default locale and time zone.
 * For example, 0 gives "1970-01-01 00:00" on a UTC device. A new SimpleDateFormat is built on
 * every call, so no formatter instance is shared. If formatting throws, the raw millisecond count
 * is returned as text.
 */
private fun formatUnlockedAt(ms: Long): String = runCatching {
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
}.getOrElse { ms.toString() }
