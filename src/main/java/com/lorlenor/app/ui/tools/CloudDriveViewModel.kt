/*
 * Drives a Baidu Pan browsing and PDF import screen through one CloudDriveUiState flow that every
 * action replaces with a copy. Network and file work runs on Dispatchers.IO inside viewModelScope,
 * and each operation sets loading or importing first and then clears it with either the new data
 * or errorMessage. Credentials from the authorization page, manual entry or the deep-link bridge
 * all go through submitAuthCredential, which on success opens the app folder or the root. openDir,
 * goUp, refreshDir and searchPdfs replace entries and pathStack. importPdf fills
 * PatternImportDraft and raises navigateToImport, which stays set until the UI calls
 * consumeImportNavigate.
 */
package com.lorlenor.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorlenor.app.cloud.BaiduOAuthReturnBridge
import com.lorlenor.app.cloud.BaiduPanClient
import com.lorlenor.app.cloud.BaiduPanEntry
import com.lorlenor.app.pattern.PatternImportDraft
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.randomUuid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 百度网盘浏览：OAuth 授权后列出 PDF，支持深层目录与搜索。
 */
class CloudDriveViewModel(
    private val panClient: BaiduPanClient,
    private val fileStore: AppFileStore,
    private val importDraft: PatternImportDraft,
) : ViewModel() {

    /**
     * configured is read once here; refreshSession and logout read it again.
     */
    private val _state = MutableStateFlow(
        CloudDriveUiState(configured = panClient.isConfigured()),
    )
    val state: StateFlow<CloudDriveUiState> = _state.asStateFlow()

    init {
        refreshSession()
        viewModelScope.launch {
            // A deep-link code is used only while the auth page is showing or nobody is logged in,
            // so a code that arrives after login does not run the exchange again.
            BaiduOAuthReturnBridge.codes.collect { fromDeepLink ->
                if (_state.value.showAuth || !_state.value.loggedIn) {
                    submitAuthCredential(fromDeepLink)
                }
            }
        }
    }

    /**
     * Tokens and the login flag are read on the caller's thread; baiduName becomes empty when
     * there are no tokens, and a logged-in session immediately lists a directory.
     */
    fun refreshSession() {
        val tokens = panClient.currentTokens()
        val loggedIn = panClient.isLoggedIn()
        _state.update {
            it.copy(
                configured = panClient.isConfigured(),
                loggedIn = loggedIn,
                baiduName = tokens?.baiduName.orEmpty(),
            )
        }
        if (loggedIn) {
            openDirPreferringApps()
        }
    }

    /** 登录后优先进入应用目录，找不到再落到根目录 */
    private fun openDirPreferringApps() {
        // Only a failed listing of the app path falls back to the root; if appsRootPath itself
        // throws, the error reaches onFailure. For example, if listing the app path throws, the
        // state gets currentDir "/" with the root entries and pathStack ["/"].
        viewModelScope.launch {
            _state.update { it.copy(loading = true, errorMessage = null) }
            runCatching {
                withContext(Dispatchers.IO) {
                    val app = panClient.appsRootPath()
                    try {
                        app to panClient.listDir(app)
                    } catch (e: Throwable) {
                        "/" to panClient.listDir("/")
                    }
                }
            }.onSuccess { (path, entries) ->
                _state.update {
                    it.copy(
                        loading = false,
                        currentDir = path,
                        entries = entries,
                        pathStack = buildPathStack(path),
                    )
                }
            }.onFailure { e ->
                _state.update {
                    it.copy(loading = false, errorMessage = e.message ?: "列出目录失败")
                }
            }
        }
    }

    /** 显示百度授权页 */
    fun startLogin() {
        // Without a configured key no authorization URL is built and the auth page stays hidden.
        if (!panClient.isConfigured()) {
            _state.update {
                it.copy(errorMessage = "请先在 local.properties 配置 BAIDU_PAN_APP_KEY（及 SECRET）")
            }
            return
        }
        runCatching { panClient.authorizeUrl() }
            .onSuccess { url ->
                _state.update { it.copy(errorMessage = null, showAuth = true, authUrl = url) }
            }
            .onFailure { e ->
                _state.update { it.copy(errorMessage = e.message ?: "无法打开授权页") }
            }
    }

    /**
     * After a search currentDir is "", so a refresh lists the root.
     */
    fun refreshDir() = openDir(_state.value.currentDir.ifBlank { "/" })

    fun dismissAuth() {
        _state.update { it.copy(showAuth = false, authUrl = null) }
    }

    /** 授权回调地址交给 submitAuthCredential 处理。 */
    fun onOAuthRedirect(url: String) = submitAuthCredential(url)

    /** 手动输入的授权码同样交给 submitAuthCredential 处理。 */
    fun submitAuthCode(code: String) = submitAuthCredential(code)

    /**
     * The argument may be a full redirect URL or a bare code; completeOAuthFromRedirect receives
     * it unchanged.
     */
    private fun submitAuthCredential(urlOrCode: String) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, errorMessage = null) }
            runCatching {
                withContext(Dispatchers.IO) { panClient.completeOAuthFromRedirect(urlOrCode) }
            }.onSuccess { tokens ->
                _state.update {
                    it.copy(
                        loggedIn = true,
                        baiduName = tokens.baiduName,
                        loading = false,
                        showAuth = false,
                        authUrl = null,
                    )
                }
                openDirPreferringApps()
            }.onFailure { e ->
                _state.update {
                    // On failure the auth page is shown again so the user can retry, reusing the
                    // current authUrl or building a new one (null if that also throws); the
                    // message may be empty.
                    it.copy(
                        loading = false,
                        errorMessage = e.message.orEmpty(),
                        showAuth = true,
                        authUrl = it.authUrl ?: runCatching { panClient.authorizeUrl() }.getOrNull(),
                    )
                }
            }
        }
    }

    fun logout() {
        panClient.logout()
        // Every field except configured goes back to its default, including entries, pathStack and
        // any error.
        _state.update { CloudDriveUiState(configured = panClient.isConfigured()) }
    }

    fun setPdfOnly(value: Boolean) {
        _state.update { it.copy(pdfOnly = value) }
    }

    /**
     * currentDir, entries and pathStack change only on success, so a failed listing keeps the
     * previous directory on screen with an error.
     */
    fun openDir(dir: String) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, errorMessage = null) }
            runCatching {
                withContext(Dispatchers.IO) { panClient.listDir(dir) }
            }.onSuccess { entries ->
                _state.update {
                    it.copy(
                        loading = false,
                        currentDir = dir,
                        entries = entries,
                        pathStack = buildPathStack(dir),
                    )
                }
            }.onFailure { e ->
                _state.update {
                    it.copy(loading = false, errorMessage = e.message ?: "列出目录失败")
                }
            }
        }
    }

    fun goUp() {
        val stack = _state.value.pathStack
        // At the root the stack holds just "/", so nothing happens; with ["/", "/a", "/a/b"] this
        // opens "/a".
        if (stack.size <= 1) return
        openDir(stack[stack.lastIndex - 1])
    }

    fun searchPdfs() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, errorMessage = null) }
            runCatching {
                withContext(Dispatchers.IO) {
                    // Searches for the keyword "pdf" from the root and keeps only entries flagged
                    // as PDF, because name matches can include other files.
                    panClient.search("pdf", "/").filter { it.isPdf }
                }
            }.onSuccess { list ->
                _state.update {
                    // currentDir "" marks search results, and pathStack ["/"] makes goUp a no-op
                    // from here.
                    it.copy(
                        loading = false,
                        currentDir = "",
                        entries = list,
                        pathStack = listOf("/"),
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, errorMessage = e.message.orEmpty()) }
            }
        }
    }

    /** 下载网盘 PDF 到本地并写入 PatternImportDraft，然后请求跳转到导入页 */
    fun importPdf(entry: BaiduPanEntry) {
        // A non-PDF entry sets an empty error message and downloads nothing.
        if (!entry.isPdf) {
            _state.update { it.copy(errorMessage = "") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(importing = true, importingName = entry.name, errorMessage = null) }
            runCatching {
                withContext(Dispatchers.IO) {
                    // One UUID names both the local file and the draft id, so the two always
                    // match.
                    val id = randomUuid()
                    val dest = "${fileStore.patternsDir().trimEnd('/')}/$id.pdf"
                    // 下载到本地
                    panClient.downloadTo(entry.fsId, dest)
                    // 校验下载结果是 PDF，否则报错
                    require(fileStore.looksLikePdf(dest)) { "下载的文件不是有效 PDF" }
                    // "Scarf Pattern.pdf" gives "Scarf Pattern"; a name with no dot is kept whole,
                    // trimmed.
                    val title = entry.name.substringBeforeLast('.').trim()
                    // The draft is written only after the PDF check passes, so a failed download
                    // leaves the draft fields unchanged.
                    importDraft.id = id
                    importDraft.pdfPath = dest
                    importDraft.pdfDisplayName = entry.name
                    importDraft.title = title
                    // 标记来自云盘
                    importDraft.fromCloudDrive = true
                }
            }.onSuccess {
                // The UI navigates on this flag and must reset it with consumeImportNavigate, or
                // the navigation fires again on the next collection.
                _state.update { it.copy(importing = false, importingName = null, navigateToImport = true) }
            }.onFailure { e ->
                _state.update {
                    it.copy(importing = false, importingName = null, errorMessage = e.message.orEmpty())
                }
            }
        }
    }

    fun consumeImportNavigate() {
        _state.update { it.copy(navigateToImport = false) }
    }

    fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }

    /**
     * Turns a path into every ancestor from the root down; "/a/b/" is trimmed to "/a/b" and gives
     * ["/", "/a", "/a/b"], and "a/b" gives the same list.
     */
    private fun buildPathStack(dir: String): List<String> {
        val path = if (dir.isBlank() || dir == "/") "/" else dir.trimEnd('/')
        // A blank path or "/" gives just ["/"].
        if (path == "/" || path == "") return listOf("/")
        val segments = path.trim('/').split('/').filter { it.isNotEmpty() }
        val stack = mutableListOf("/")
        var acc = ""
        for (s in segments) {
            acc += "/$s"
            stack.add(acc)
        }
        return stack
    }
}
