/*
 * Backs the "Me" screen: it exposes the user's Pro status and entitlement, runs license-code
 * activation and browser-based payment, and exports or restores the library locally or through the
 * cloud drive. Every action launches a coroutine in viewModelScope and reports through state
 * flows: billingBusy and billingMessage for payment and licensing, libraryBusy and libraryMessage
 * for backups. Payment runs in order: startInAppPay creates an order, emits its URL on openPayUrl
 * for the UI to open, then polls the order status until it is paid or the attempt limit is
 * reached. pendingOrderId and pollJob are shared by the resume, cancel and confirm calls, so
 * polling can restart after the user returns from the browser. The cloud-drive actions emit
 * needBaiduLogin instead of running when the client is not logged in.
 */
package com.lorlenor.app.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlenor.app.cloud.BaiduPanClient
import com.lorlenor.app.cloud.BaiduPanEntry
import com.lorlenor.app.platform.LibraryBackup
import com.lorlenor.shared.domain.model.Entitlement
import com.lorlenor.shared.domain.repository.EntitlementRepository
import com.lorlenor.shared.domain.service.PayChannel
import com.lorlenor.shared.domain.service.ProActivateResult
import com.lorlenor.shared.domain.service.ProLicenseClient
import com.lorlenor.shared.domain.service.ProPayClient
import com.lorlenor.shared.domain.service.ProPayCreateResult
import com.lorlenor.shared.domain.service.ProPayStatusResult
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.BillingGateway
import com.lorlenor.shared.platform.ProPayReturnBridge
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class MeViewModel(
    private val entitlementRepo: EntitlementRepository,
    private val billingGateway: BillingGateway,
    private val proLicenseClient: ProLicenseClient,
    private val proPayClient: ProPayClient,
    private val baiduPan: BaiduPanClient,
    private val fileStore: AppFileStore,
) : ViewModel() {

    /**
     * Stays false until the repository emits, and keeps the upstream collection alive for 5 s
     * after the last subscriber leaves, so brief UI re-subscriptions do not restart it.
     */
    val isPro: StateFlow<Boolean> = entitlementRepo.isPro()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), initialValue = false)

    private val _entitlement = MutableStateFlow<Entitlement?>(null)
    val entitlement: StateFlow<Entitlement?> = _entitlement.asStateFlow()

    private val _billingMessage = MutableStateFlow<String?>(null)
    val billingMessage: StateFlow<String?> = _billingMessage.asStateFlow()

    private val _billingBusy = MutableStateFlow(false)
    val billingBusy: StateFlow<Boolean> = _billingBusy.asStateFlow()

    /** 用户已创建支付订单、等待去浏览器完成支付 */
    private val _pendingOrderId = MutableStateFlow<String?>(null)
    val pendingOrderId: StateFlow<String?> = _pendingOrderId.asStateFlow()

    /** 待界面打开的支付链接 */
    private val _openPayUrl = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * There is no replay, so a URL emitted while nothing collects is not delivered to a later
     * collector; the buffer of one lets a single emit go through without waiting on a slow
     * collector.
     */
    val openPayUrl: SharedFlow<String> = _openPayUrl.asSharedFlow()

    private val _libraryBusy = MutableStateFlow(false)
    val libraryBusy: StateFlow<Boolean> = _libraryBusy.asStateFlow()

    private val _libraryMessage = MutableStateFlow<String?>(null)
    val libraryMessage: StateFlow<String?> = _libraryMessage.asStateFlow()

    private val _cloudBackups = MutableStateFlow<List<BaiduPanEntry>>(emptyList())
    val cloudBackups: StateFlow<List<BaiduPanEntry>> = _cloudBackups.asStateFlow()

    /** 需要跳转百度登录页 */
    private val _needBaiduLogin = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val needBaiduLogin: SharedFlow<Unit> = _needBaiduLogin.asSharedFlow()

    fun isBaiduLoggedIn(): Boolean = baiduPan.isLoggedIn()

    fun refreshEntitlement() {
        // Reads the entitlement once per call; the init block also calls this on every Pro status
        // change.
        viewModelScope.launch { _entitlement.value = entitlementRepo.current() }
    }

    fun exportLibrary(destUri: String) {
        viewModelScope.launch {
            _libraryBusy.value = true
            _libraryMessage.value = "正在导出…"
            val r = LibraryBackup.exportToUri(destUri)
            r.onSuccess { _libraryMessage.value = it }
            // The failure text is the exception message, with a fixed fallback when the message is
            // null.
            r.onFailure { _libraryMessage.value = it.message ?: "导出失败" }
            _libraryBusy.value = false
        }
    }

    fun importLibrary(sourceUri: String) {
        viewModelScope.launch {
            _libraryBusy.value = true
            _libraryMessage.value = "正在准备导入…"
            val r = LibraryBackup.importFromUri(sourceUri)
            r.onSuccess { _libraryMessage.value = it }
            r.onFailure {
                _libraryMessage.value = it.message ?: "导入失败"
                _libraryBusy.value = false
            }
        }
    }

    /**
     * The login check runs before any coroutine starts, so a logged-out user only gets the
     * needBaiduLogin signal and the busy flag is never set.
     */
    fun exportLibraryToBaidu() {
        if (!baiduPan.isLoggedIn()) {
            _needBaiduLogin.tryEmit(Unit)
            return
        }
        viewModelScope.launch {
            _libraryBusy.value = true
            _libraryMessage.value = "正在生成本地备份…"
            // The local timestamp makes each backup name unique to the second, giving a name like
            // lorlenor-library-yyyyMMdd-HHmmss.zip.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(Date())
            val fileName = "lorlenor-library-$stamp.zip"
            val outPath = File(fileStore.cacheDir(), "baidu_backup/$fileName").absolutePath
            val r = runCatching {
                withContext(Dispatchers.IO) {
                    LibraryBackup.writeBackupToFilePath(outPath)
                    // The progress callback writes libraryMessage from the IO dispatcher, which
                    // MutableStateFlow allows from any thread. A false result becomes an
                    // IllegalStateException via error(), so runCatching turns it into the failure
                    // branch with that message.
                    if (!baiduPan.upload(outPath) { _libraryMessage.value = it }) {
                        error("百度上传失败")
                    }
                    fileName
                }
            }
            r.onSuccess { _libraryMessage.value = "已上传到网盘：$it" }
            r.onFailure { _libraryMessage.value = it.message ?: "网盘导出失败" }
            // The temporary zip in the cache is deleted whether the upload succeeded or failed;
            // runCatching keeps a delete error from skipping the busy reset below.
            runCatching { File(outPath).delete() }
            _libraryBusy.value = false
        }
    }

    fun refreshCloudBackups() {
        if (!baiduPan.isLoggedIn()) {
            _needBaiduLogin.tryEmit(Unit)
            return
        }
        viewModelScope.launch {
            _libraryBusy.value = true
            _libraryMessage.value = "正在读取网盘备份…"
            val r = runCatching {
                withContext(Dispatchers.IO) { baiduPan.listBackups() }
            }
            r.onSuccess {
                _cloudBackups.value = it
                _libraryMessage.value = if (it.isEmpty()) {
                    "网盘 backups 目录暂无 ZIP 备份"
                } else {
                    "找到 ${it.size} 个网盘备份"
                }
            }
            r.onFailure {
                _libraryMessage.value = it.message ?: "读取网盘备份失败"
                // The list is cleared on failure so backups from an earlier listing are not shown
                // as if still current.
                _cloudBackups.value = emptyList()
            }
            _libraryBusy.value = false
        }
    }

    fun importLibraryFromBaidu(entry: BaiduPanEntry) {
        if (!baiduPan.isLoggedIn()) {
            _needBaiduLogin.tryEmit(Unit)
            return
        }
        viewModelScope.launch {
            _libraryBusy.value = true
            _libraryMessage.value = "正在从网盘下载 ${entry.name}…"
            // The download goes to the cache, named after the cloud entry, and the local backup
            // logic imports it from there.
            val localPath = File(fileStore.cacheDir(), "baidu_restore/${entry.name}").absolutePath
            val r = runCatching {
                withContext(Dispatchers.IO) {
                    if (!baiduPan.download(entry.path, localPath) { _libraryMessage.value = it }) {
                        error("网盘下载失败")
                    }
                    LibraryBackup.importFromFilePath(localPath)
                }
            }
            r.onSuccess { _libraryMessage.value = it }
            r.onFailure {
                _libraryMessage.value = it.message ?: "网盘导入失败"
                _libraryBusy.value = false
                // Removes a partial or failed download so it is not left in the cache.
                runCatching { File(localPath).delete() }
            }
        }
    }

    private val _licenseCodeDraft = MutableStateFlow("")
    val licenseCodeDraft: StateFlow<String> = _licenseCodeDraft.asStateFlow()

    fun updateLicenseCodeDraft(value: String) {
        _licenseCodeDraft.value = value
    }

    init {
        viewModelScope.launch {
            // A failure of billingGateway.start is swallowed so that the first entitlement refresh
            // still runs.
            runCatching { billingGateway.start() }
            refreshEntitlement()
        }
        // Pro 状态变化时刷新权益信息
        viewModelScope.launch {
            // This collects the repository flow directly, not the isPro state flow, so it keeps
            // running for the ViewModel's whole lifetime whether or not the UI subscribes.
            entitlementRepo.isPro().collect { refreshEntitlement() }
        }
    }

    fun clearBillingMessage() {
        _billingMessage.value = null
    }

    fun activateWithLicenseCode() {
        viewModelScope.launch {
            _billingBusy.value = true
            // Activates with whatever text the draft holds when the call is made.
            when (val result = proLicenseClient.activate(_licenseCodeDraft.value)) {
                is ProActivateResult.Success -> {
                    entitlementRepo.setProUnlocked(true, result.productId, result.token)
                    // With 2 devices bound and a limit of 3, the message ends with "2/3".
                    _billingMessage.value = "激活成功（已绑定 ${result.devices.size}/${result.maxDevices} 台设备）"
                    refreshEntitlement()
                }
                is ProActivateResult.Error -> {
                    _billingMessage.value = result.message
                }
            }
            _billingBusy.value = false
        }
    }

    fun startInAppPay(channel: PayChannel) {
        viewModelScope.launch {
            _billingBusy.value = true
            // Any channel other than Alipay gets the WeChat Pay text.
            _billingMessage.value = if (channel == PayChannel.Alipay) "正在打开支付宝…" else "正在打开微信支付…"
            when (val result = proPayClient.createOrder(channel)) {
                is ProPayCreateResult.Success -> {
                    _pendingOrderId.value = result.orderId
                    _billingMessage.value = buildString {
                        append("请在浏览器完成支付")
                        // An amount of "9.90" on a sandbox order gives the browser prompt followed
                        // by "（¥9.90） · 沙箱".
                        if (result.amountYuan.isNotBlank()) append("（¥${result.amountYuan}）")
                        if (result.sandbox) append(" · 沙箱")
                    }
                    _openPayUrl.emit(result.payUrl)
                    startPolling(result.orderId)
                }
                is ProPayCreateResult.Error -> {
                    _billingMessage.value = result.message
                }
            }
            // billingBusy only covers order creation; the polling started above keeps running
            // after this.
            _billingBusy.value = false
        }
    }

    /** 从支付页返回 App 时恢复订单状态 */
    fun onProPayScreenResumed() {
        // An order ID handed back through the return bridge takes priority over the stored one,
        // and consume() keeps the same ID from being used twice.
        val pendingFromBridge = ProPayReturnBridge.consume()
        if (pendingFromBridge != null) {
            _pendingOrderId.value = pendingFromBridge
            _billingMessage.value = "正在确认支付结果…"
            startPolling(pendingFromBridge, immediate = true)
            return
        }
        val oid = _pendingOrderId.value
        // Polling is restarted only when no loop is active, so resuming the screen repeatedly does
        // not keep resetting the attempt count.
        if (!oid.isNullOrBlank() && (pollJob?.isActive != true)) {
            startPolling(oid, immediate = true)
        }
    }

    fun cancelPendingPay() {
        pollJob?.cancel()
        pollJob = null
        // Clearing the order ID stops onProPayScreenResumed from restarting polling for it.
        _pendingOrderId.value = null
        _billingMessage.value = "已取消等待支付"
    }

    @Suppress("unused")
    fun confirmPendingPay() {
        val oid = _pendingOrderId.value
        // A null or blank ID means no order is waiting, so no polling starts.
        if (oid.isNullOrBlank()) {
            _billingMessage.value = "没有进行中的订单"
            return
        }
        _billingMessage.value = "正在确认…"
        startPolling(oid, immediate = true)
    }

    private var pollJob: Job? = null

    /**
     * Only one poll loop runs at a time, because any earlier job is cancelled first. immediate
     * skips the first 2 s wait, which is used when the user has already come back from the
     * browser.
     */
    private fun startPolling(orderId: String, immediate: Boolean = false) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            if (!immediate) kotlinx.coroutines.delay(POLL_INTERVAL_MS)
            repeat(MAX_POLL_ATTEMPTS) { attempt ->
                when (val q = proPayClient.orderStatus(orderId)) {
                    is ProPayStatusResult.Paid -> {
                        entitlementRepo.setProUnlocked(true, q.productId, q.token)
                        _billingMessage.value = "支付成功，Pro 已解锁"
                        _pendingOrderId.value = null
                        refreshEntitlement()
                        // Returning from the launch block ends the loop early and skips the
                        // timeout message at the end.
                        return@launch
                    }
                    is ProPayStatusResult.Pending -> {
                        _billingMessage.value = "等待支付结果…（${attempt + 1}）"
                    }
                    is ProPayStatusResult.Error -> {
                        // An error does not stop polling; the next attempt still runs after the
                        // usual delay.
                        _billingMessage.value = q.message
                    }
                }
                kotlinx.coroutines.delay(POLL_INTERVAL_MS)
            }
            // 90 attempts × 2000 ms = 180000 ms, and integer division by 60000 gives 3 minutes.
            // pendingOrderId stays set afterwards, so the next screen resume can poll again.
            _billingMessage.value = "未在 ${MAX_POLL_ATTEMPTS * POLL_INTERVAL_MS / 60_000} 分钟内确认支付，请稍后重进 Pro 页"
        }
    }

    fun purchasePro() {
        // Payment through this entry point always uses the Alipay channel.
        startInAppPay(PayChannel.Alipay)
    }

    companion object {
        private const val POLL_INTERVAL_MS = 2000L
        /**
         * Together with the 2 s interval this gives about 3 minutes of polling, plus the time
         * taken by each status request.
         */
        private const val MAX_POLL_ATTEMPTS = 90 // 约 3 分钟
    }
}
