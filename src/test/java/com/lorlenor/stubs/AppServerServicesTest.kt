/*
 * Runs the shared network services against a local app-server stub serving a temporary copy of
 * stubs/appserver: remote config with caching and maintenance blocking, yarn library sync with
 * checksum checks, licence activation and pay orders, and chat with the pattern parser's fallback.
 * Each test gets a fresh copy, so tests may edit served files without affecting one another. The
 * config URL comes from a system property set before the first fetch and cleared afterwards.
 */
package com.lorlenor.stubs

import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.RemoteConfigRepositoryImpl
import com.lorlenor.shared.data.yarnlib.AndroidYarnLibSyncRepository
import com.lorlenor.shared.data.yarnlib.FileYarnLibCatalog
import com.lorlenor.shared.domain.repository.RemoteConfigBlockReason
import com.lorlenor.shared.domain.service.DeepSeekChatClient
import com.lorlenor.shared.domain.service.DeepSeekPatternParser
import com.lorlenor.shared.domain.service.PatternParseSource
import com.lorlenor.shared.domain.service.PayChannel
import com.lorlenor.shared.domain.service.ProActivateResult
import com.lorlenor.shared.domain.service.ProLicenseClient
import com.lorlenor.shared.domain.service.ProPayClient
import com.lorlenor.shared.domain.service.ProPayCreateResult
import com.lorlenor.shared.domain.service.ProPayStatusResult
import com.lorlenor.shared.platform.AndroidAppFileStore
import com.lorlenor.shared.platform.AndroidDeviceIdentity
import com.lorlenor.shared.platform.createHttpClient
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The shared services against the app-server stand-in, wired as the app's Koin modules wire them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppServerServicesTest {
    private lateinit var dataDir: File
    private lateinit var server: AppServerStub
    private lateinit var db: LorlenorDatabase
    private lateinit var config: RemoteConfigRepositoryImpl
    private val http = createHttpClient()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        dataDir = Files.createTempDirectory("appserver").toFile()
        // A relative path, resolved against the working directory the tests run in.
        File("stubs/appserver").copyRecursively(dataDir)
        server = AppServerStub(dataDir).start()
        // Set before any refresh so config is fetched from the stub rather than from the URL given
        // to the constructor.
        System.setProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY, "${server.baseUrl}/v1/config")
        db = LorlenorDatabase(DatabaseDriverFactory(context).createDriver())
        config = newConfigRepository()
        // Fetches once so every test starts with a cached config in the database.
        runBlocking { config.refresh() }
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared so the override does not carry over to other tests in the same JVM.
        System.clearProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY)
        dataDir.deleteRecursively()
    }

    /**
     * The URL given here is overridden by the system property set in setUp.
     */
    private fun newConfigRepository() =
        RemoteConfigRepositoryImpl(db, http, "https://api.example/v1/config", "0.3.8-xianwai")

    /**
     * Plain text replacement, so from must match the served file exactly or nothing changes.
     */
    private fun editServed(path: String, from: String, to: String) {
        val f = File(dataDir, path)
        f.writeText(f.readText().replace(from, to))
    }

    @Test
    fun configIsFetchedCachedAndMaintenanceBlocks() = runBlocking {
        // The API base URL comes from the fetched config and points back at the stub.
        assertEquals(server.baseUrl, config.config.value.apiBaseUrl)
        assertNull(config.blockReason.value)

        editServed("config.json", "\"enabled\": false, \"message\": \"\"", "\"enabled\": true, \"message\": \"停机维护\"")
        // A new repository starts from the cached copy and, within the hour, does not fetch again.
        val restarted = newConfigRepository()
        assertEquals(server.baseUrl, restarted.config.value.apiBaseUrl)
        restarted.refresh()
        assertNull(restarted.blockReason.value)

        // A forced refresh skips the cache window and picks up the maintenance flag with its
        // message.
        restarted.refresh(force = true)
        assertEquals(RemoteConfigBlockReason.Maintenance("停机维护"), restarted.blockReason.value)
    }

    @Test
    fun yarnLibrarySyncsAndAWrongChecksumIsRejected() = runBlocking {
        val files = AndroidAppFileStore(context)
        val catalog = FileYarnLibCatalog(files)
        val sync = AndroidYarnLibSyncRepository(db, http, config, catalog, files)

        // The first sync installs version 1 with two products.
        sync.syncIfNeeded()
        assertEquals(1, sync.state.value.localVersion)
        assertEquals(2, catalog.status().productCount)

        // Announces version 2 with a checksum that does not match the served package.
        File(dataDir, "yarnlib/manifest.json").writeText("{\"version\": 2, \"sha256\": \"${"0".repeat(64)}\"}")
        sync.syncIfNeeded()
        assertEquals("基础库包校验失败", sync.state.value.lastMessage)
        // The rejected update leaves the installed version and the catalogue untouched.
        assertEquals(1, sync.state.value.localVersion)
        assertEquals(2, catalog.status().productCount)
    }

    @Test
    fun licenceIsRefusedAndAPayOrderStaysUnpaid() = runBlocking {
        val device = AndroidDeviceIdentity(context)
        // The stub refuses this key, so activation returns an error result instead of throwing.
        assertTrue(ProLicenseClient(http, config, device).activate("LOR-2026-0001") is ProActivateResult.Error)

        val pay = ProPayClient(http, config, device)
        val order = pay.createOrder(PayChannel.Wechat) as ProPayCreateResult.Success
        assertEquals(PayChannel.Wechat, order.channel)
        // A new order stays pending because nothing marks it paid.
        assertTrue(pay.orderStatus(order.orderId) is ProPayStatusResult.Pending)
    }

    @Test
    fun chatRequestIsAcceptedByTheProxyAndItsRefusalIsAFailure() = runBlocking {
        val chat = DeepSeekChatClient(http, config)
        assertTrue(chat.isEnabled())
        // 503 rather than 400: the stand-in accepted the request's shape and said no model is available.
        val result = chat.chat("系统\t提示", "用户说：\"你好\"\n第二行")
        assertEquals("AI 助手暂时不可用（503）", result.exceptionOrNull()?.message)
        val response = """{"choices":[{"index":0,"message":{"role":"assistant","content":"{\"a\":\"x\\\\y\"}\n\u00e9"}}]}"""
        assertEquals("{\"a\":\"x\\\\y\"}\né", DeepSeekChatClient.extractAssistantContent(response))
    }

    @Test
    fun patternParserFallsBackToItsHeuristicWhenAiRefusesOrIsOff() = runBlocking {
        val parser = DeepSeekPatternParser(DeepSeekChatClient(http, config))
        val ocr = "设计师：小林\n尺码 S M L\n胸围 88 92 96"
        // With the AI service refusing, the parser reports DeepSeekFallback as its source.
        assertEquals(PatternParseSource.DeepSeekFallback, parser.parseFullDocument(ocr).source)

        editServed("config.json", "\"aiAssistantEnabled\": true", "\"aiAssistantEnabled\": false")
        // Forced so the changed flag is read at once instead of after the cache window.
        config.refresh(force = true)
        val off = parser.parseFullDocument(ocr)
        // With AI off the heuristic runs directly and still finds the designer and the size labels
        // in the OCR text.
        assertEquals(PatternParseSource.Heuristic, off.source)
        assertEquals("小林", off.result.designer)
        assertEquals(listOf("S", "M", "L"), off.result.sizes.map { it.label })
    }
}
