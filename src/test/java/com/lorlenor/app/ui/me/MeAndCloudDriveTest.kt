/*
 * Drives MeViewModel and CloudDriveViewModel against a real SQLDelight database, a
 * BaiduPanStandInServer backed by a cache folder, and an AppServerStub. Each test instance builds
 * its own server and driver in field initialisers. @Before then starts Koin with only a Context
 * and sets the lorlenor.baidu.* properties, and @After undoes both. View model work is awaited by
 * idling the main looper. Restores only take effect once applyPendingRestoreIfNeeded runs, and the
 * database is then reopened.
 */
package com.lorlenor.app.ui.me

import android.content.Context
import android.net.Uri
import android.os.Looper
import com.lorlenor.app.cloud.BaiduPanClient
import com.lorlenor.app.cloud.createBaiduPanConfig
import com.lorlenor.app.cloud.createBaiduPanTokenStore
import com.lorlenor.app.pattern.PatternImportDraft
import com.lorlenor.app.platform.LibraryBackup
import com.lorlenor.app.ui.tools.CloudDriveViewModel
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LibraryDbNames
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.EntitlementRepositoryImpl
import com.lorlenor.shared.data.repository.RemoteConfigRepositoryImpl
import com.lorlenor.shared.domain.service.ProLicenseClient
import com.lorlenor.shared.domain.service.ProPayClient
import com.lorlenor.shared.platform.AndroidAppFileStore
import com.lorlenor.shared.platform.AndroidBillingGateway
import com.lorlenor.shared.platform.AndroidDeviceIdentity
import com.lorlenor.stubs.BaiduPanStandInServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import com.lorlenor.shared.domain.service.PayChannel
import com.lorlenor.stubs.AppServerStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Me tab's library backup and the cloud drive, through their view models and the app's own database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MeAndCloudDriveTest {
    private val app = RuntimeEnvironment.getApplication()
    private val http = HttpClient(OkHttp)
    private val fileStore = AndroidAppFileStore(app)
    private val drive = File(app.cacheDir, "standin-drive")
    /**
     * Started at construction, so baseUrl is known when koin() copies it into a system property.
     */
    private val server = BaiduPanStandInServer(drive).start()
    private lateinit var db: LorlenorDatabase
    /**
     * Opens the driver and builds the database on it in one step, filling the lateinit db.
     */
    private val driver = DatabaseDriverFactory(app).createDriver().also { db = LorlenorDatabase(it) }

    @Before fun koin() {
        // Koin holds only the application Context here.
        startKoin { modules(module { single<Context> { app } }) }
        // Sets appKey, secret and baseUrl under the lorlenor.baidu. prefix. With the last one set
        // to the server's URL, pan is created only after these are in place.
        listOf("appKey" to "standin", "secret" to "standin", "baseUrl" to server.baseUrl)
            .forEach { (k, v) -> System.setProperty("lorlenor.baidu.$k", v) }
    }

    @After fun close() {
        stopKoin()
        server.stop()
        driver.close()
        // Cleared so later tests in the same JVM start without them.
        listOf("appKey", "secret", "baseUrl").forEach { System.clearProperty("lorlenor.baidu.$it") }
    }

    private val pan by lazy { BaiduPanClient(http, createBaiduPanConfig(), createBaiduPanTokenStore(), fileStore) }

    private fun meViewModel(fetchConfig: Boolean = false): MeViewModel {
        val config = RemoteConfigRepositoryImpl(db, http, "https://api.example/v1/config", "1.0")
        // Without fetchConfig no refresh runs, so the default path makes no config request.
        if (fetchConfig) runBlocking { config.refresh() }
        val device = AndroidDeviceIdentity(app)
        return MeViewModel(
            EntitlementRepositoryImpl(db), AndroidBillingGateway(app),
            ProLicenseClient(http, config, device), ProPayClient(http, config, device), pan, fileStore,
        )
    }

    /**
     * Only the id and name vary; every other column takes a fixed value.
     */
    private fun addYarn(id: String) = db.yarnQueries.insert(
        id, "yarn $id", null, "red", null, "DK", null, "weight", "wool", null, 100.0, 100.0,
        null, null, null, null, "[]", null, null, 0, 0, 0, null, null, null, null, 0, 1L, 1L,
    )

    /** Runs the main looper until [done] holds, while the view models' IO work finishes. */
    private fun awaitUntil(state: () -> Any? = { null }, done: () -> Boolean) {
        // At most 500 rounds with a 20 ms sleep each, about 10 s of wall time, before failing.
        repeat(500) {
            // Runs the tasks posted to the main looper, so results delivered there reach the state
            // flows.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // The failure message carries state() to show what the view model last reported.
        error("timed out: ${state()}")
    }

    private fun emptyTheApp() {
        // The driver is closed first so the database files can be deleted. Then the file and its
        // -wal, -shm and -journal siblings are removed, along with the yarn photos.
        driver.close()
        val dbFile = app.getDatabasePath(LibraryDbNames.PRIMARY)
        listOf("", "-wal", "-shm", "-journal").forEach { File(dbFile.path + it).delete() }
        File(app.filesDir, "yarns").deleteRecursively()
    }

    /** Restores as the next start does, then reads the yarns back from the database. */
    private fun restartAndListYarns(): List<String> {
        // Applies the staged restore as the next start would, before any driver opens the
        // database.
        LibraryBackup.applyPendingRestoreIfNeeded(app)
        val reopened = DatabaseDriverFactory(app).createDriver()
        return try {
            // Sorted, so the comparison does not depend on query order.
            LorlenorDatabase(reopened).yarnQueries.selectAll().executeAsList().map { it.id }.sorted()
        } finally {
            // Closed even when the query throws, so the file is not left open.
            reopened.close()
        }
    }

    @Test fun libraryWithTwoYarnsRestoresIntoAnEmptiedApp() {
        addYarn("y1")
        addYarn("y2")
        // A photo under filesDir/yarns checks that files, not only rows, travel through the zip.
        File(app.filesDir, "yarns/y1.jpg").apply { parentFile!!.mkdirs() }.writeText("photo")
        val vm = meViewModel()
        val zip = File(app.cacheDir, "library.zip")
        vm.exportLibrary(Uri.fromFile(zip).toString())
        awaitUntil({ vm.libraryMessage.value }) { vm.libraryMessage.value?.startsWith("已导出") == true }

        emptyTheApp()
        vm.importLibrary(Uri.fromFile(zip).toString())
        // Import only stages the restore and reports that it is restarting; the rows appear after
        // restartAndListYarns.
        awaitUntil({ vm.libraryMessage.value }) { vm.libraryMessage.value?.startsWith("正在导入并重启") == true }
        assertEquals(listOf("y1", "y2"), restartAndListYarns())
        assertEquals("photo", File(app.filesDir, "yarns/y1.jpg").readText())
    }

    @Test fun cloudDriveLogsInListsImportsPdfAndKeepsBackups() {
        File(drive, "apps/lorlenor").mkdirs()
        File(drive, "apps/lorlenor/Raglan.pdf").writeText("%PDF-1.4 pattern")
        // The text file is listed with the PDF (two entries) but is dropped by the PDF search,
        // which leaves a single entry.
        File(drive, "apps/lorlenor/pdf-notes.txt").writeText("notes")
        val draft = PatternImportDraft()
        val cloud = CloudDriveViewModel(pan, fileStore, draft)
        // Configured comes from the properties set in @Before; nobody is logged in yet.
        assertTrue(cloud.state.value.configured && !cloud.state.value.loggedIn)

        cloud.submitAuthCode("code-from-the-page")
        awaitUntil { cloud.state.value.entries.isNotEmpty() }
        assertEquals("standin_user", cloud.state.value.baiduName)
        assertEquals("/apps/lorlenor", cloud.state.value.currentDir)
        assertEquals(2, cloud.state.value.entries.size)
        cloud.searchPdfs()
        // Search results show with currentDir cleared, so the wait also needs loading to be over.
        awaitUntil { cloud.state.value.currentDir == "" && !cloud.state.value.loading }
        val pdf = cloud.state.value.entries.single()

        cloud.importPdf(pdf)
        awaitUntil { cloud.state.value.navigateToImport }
        // The title comes from Raglan.pdf without its extension.
        assertEquals("Raglan", draft.title)
        // The downloaded copy is checked as a PDF, and its content starts with %PDF-.
        assertTrue(draft.fromCloudDrive && fileStore.looksLikePdf(draft.pdfPath))

        addYarn("y1")
        val me = meViewModel()
        me.exportLibraryToBaidu()
        awaitUntil({ me.libraryMessage.value }) { me.libraryMessage.value?.startsWith("已上传到网盘") == true }
        me.refreshCloudBackups()
        awaitUntil { me.cloudBackups.value.isNotEmpty() }
        val backup = me.cloudBackups.value.single()
        // The uploaded backup must land as a non-empty file under apps/lorlenor/backups in the
        // drive folder.
        assertTrue(File(drive, "apps/lorlenor/backups/${backup.name}").length() > 0)

        emptyTheApp()
        me.importLibraryFromBaidu(backup)
        awaitUntil({ me.libraryMessage.value }) { me.libraryMessage.value?.startsWith("正在导入并重启") == true }
        // Only y1 existed when this backup was made, so only y1 comes back.
        assertEquals(listOf("y1"), restartAndListYarns())
    }

    @Test fun licenceCodeIsRefusedAndAnUnpaidOrderLeavesProOff() {
        // Works on a copy of the appserver data in the cache; overwrite lets reruns replace an
        // earlier copy.
        val data = File(app.cacheDir, "appserver").apply { File("stubs/appserver").copyRecursively(this, overwrite = true) }
        val appServer = AppServerStub(data).start()
        // Points config lookups at the AppServerStub through RemoteConfigRepositoryImpl's
        // property, before meViewModel(fetchConfig = true) refreshes.
        System.setProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY, "${appServer.baseUrl}/v1/config")
        try {
            val vm = meViewModel(fetchConfig = true)
            vm.updateLicenseCodeDraft("LOR-2026-0001")
            vm.activateWithLicenseCode()
            // Waits for billing to finish and leave a message.
            awaitUntil({ vm.billingMessage.value }) { !vm.billingBusy.value && vm.billingMessage.value != null }
            // The AppServerStub answers every activation with 403 and this error text, which the
            // view model shows.
            assertEquals("激活码无效或已停用", vm.billingMessage.value)
            assertFalse(runBlocking { EntitlementRepositoryImpl(db).current() }.isPro)

            vm.startInAppPay(PayChannel.Alipay)
            // An order id appears once the create call returns.
            awaitUntil({ vm.billingMessage.value }) { vm.pendingOrderId.value != null }
            // Polls every 2 s for 3 minutes of the looper's clock; the stand-in never reports paid.
            awaitUntil({ vm.billingMessage.value }) {
                // Each round moves the looper's clock 2 s, so a 3-minute poll ends after about 90
                // rounds, well within 500.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                vm.billingMessage.value?.startsWith("未在") == true
            }
            assertFalse(runBlocking { EntitlementRepositoryImpl(db).current() }.isPro)
            // The order id is still kept after polling gives up.
            assertTrue(vm.pendingOrderId.value != null)
        } finally {
            // Runs even when an assertion fails, so the server and the property do not outlive the
            // test.
            appServer.stop()
            System.clearProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY)
        }
    }
}
