/*
 * Syncs the yarn library from a local server built on the stubs/appserver data, then reads the
 * synced catalogue through the brand list and product view models. It also builds knit and
 * inbound-yarn reports from projects and yarns inserted by each test. Both reports use one
 * ReportStatsService over the test database, and each report view model is driven by generate,
 * then settle until pages appear. tearDown closes the driver; the sync test stops its server and
 * deletes its temp directory in its own finally block.
 */
package com.lorlenor.app.ui.tools

import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.CategoryRepositoryImpl
import com.lorlenor.shared.data.repository.PatternRepositoryImpl
import com.lorlenor.shared.data.repository.ProjectRepositoryImpl
import com.lorlenor.shared.data.repository.RemoteConfigRepositoryImpl
import com.lorlenor.shared.data.repository.YarnRepositoryImpl
import com.lorlenor.shared.data.yarnlib.AndroidYarnLibSyncRepository
import com.lorlenor.shared.data.yarnlib.FileYarnLibCatalog
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ReportKind
import com.lorlenor.shared.domain.model.SavedReportStore
import com.lorlenor.shared.domain.model.YarnLibUserStore
import com.lorlenor.shared.domain.service.ReportStatsService
import com.lorlenor.shared.domain.testYarn
import com.lorlenor.shared.platform.AndroidAppFileStore
import com.lorlenor.shared.platform.AndroidShareSheet
import com.lorlenor.shared.platform.createHttpClient
import com.lorlenor.stubs.AppServerStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The yarn catalogue after a sync from the app-server stand-in, and the period reports. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YarnCatalogueAndReportsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val driver = DatabaseDriverFactory(app).createDriver()
    private val db = LorlenorDatabase(driver)
    private val files = AndroidAppFileStore(app)
    private val projects = ProjectRepositoryImpl(db)
    private val yarns = YarnRepositoryImpl(db)
    /**
     * The stats service reads projects, yarns, patterns and categories from the same database the
     * tests write to.
     */
    private val stats = ReportStatsService(projects, yarns, PatternRepositoryImpl(db), CategoryRepositoryImpl(db))

    @After fun tearDown() = driver.close()

    @Test fun catalogueListsSyncedVendorsAProductsColoursAndKeepsAFavourite() {
        // The server works on a temp copy of the stub data, so the checked-in files stay
        // untouched.
        val dataDir = Files.createTempDirectory("appserver").toFile()
        File("stubs/appserver").copyRecursively(dataDir)
        val server = AppServerStub(dataDir).start()
        try {
            val http = createHttpClient()
            val config = RemoteConfigRepositoryImpl(db, http, "${server.baseUrl}/v1/config", "0.3.8-xianwai")
            val catalog = FileYarnLibCatalog(files)
            // refresh runs before the sync, which is handed this config repository.
            runBlocking {
                config.refresh()
                AndroidYarnLibSyncRepository(db, http, config, catalog, files).syncIfNeeded(true)
            }
            val list = BrandListViewModel(catalog, YarnLibUserStore(files))
            // Exactly one vendor, hillside, must be present after the sync.
            assertEquals(listOf("hillside"), list.state.value.vendors.map { it.id })

            val product = YarnLibProductViewModel(catalog, YarnLibUserStore(files), "hillside", "meadow-dk")
            assertEquals(listOf("01 Oat", "07 Moss"), product.product.value!!.colors.map { it.displayLabel() })
            product.toggleFavorite()
            // A new view model over a new YarnLibUserStore on the same files must still see the
            // favourite, so it was written to disk and not held in memory.
            val reopened = YarnLibProductViewModel(catalog, YarnLibUserStore(files), "hillside", "meadow-dk")
            assertTrue(reopened.isFavorite.value)
        } finally {
            server.stop()
            dataDir.deleteRecursively()
        }
    }

    /**
     * Two Completed projects and one Active, all stamped now, so the report must count only the
     * two finished ones.
     */
    @Test fun knitReportCountsFinishedProjectsAndKeepsItInHistory() {
        val now = System.currentTimeMillis()
        runBlocking {
            listOf("a" to ProjectStatus.Completed, "b" to ProjectStatus.Completed, "c" to ProjectStatus.Active).forEach { (id, s) ->
                projects.upsert(Project(id, "作品$id", null, null, status = s, progressPercent = null, notes = null,
                    yarnIds = emptyList(), createdAt = now, updatedAt = now))
            }
        }
        val store = SavedReportStore(files)
        val vm = KnitReportViewModel(stats, store, AndroidShareSheet(app))
        // generate also saves the report: the store then holds exactly one Knit entry, and opening
        // it by id must set openedHistoryId.
        vm.generate()
        settle { vm.state.value.pages.isNotEmpty() }
        assertTrue(vm.state.value.pages.first().body.contains("你共完成了 2 件作品"))
        val saved = store.list(ReportKind.Knit)
        assertEquals(1, saved.size)
        vm.openHistory(saved.single().id)
        assertEquals(saved.single().id, vm.state.value.openedHistoryId)
    }

    /**
     * y1 and y2 are stamped now and old 400 days earlier (400 × 24 × 3600 × 1000 ms), and the
     * report must count 2, so the older yarn falls outside its period.
     */
    @Test fun inboundReportCountsYarnsAddedInThePeriod() {
        val now = System.currentTimeMillis()
        runBlocking {
            yarns.upsert(testYarn("y1").copy(createdAt = now))
            yarns.upsert(testYarn("y2").copy(createdAt = now))
            yarns.upsert(testYarn("old").copy(createdAt = now - 400L * 24 * 3600 * 1000))
        }
        val vm = YarnInboundReportViewModel(stats, SavedReportStore(files), AndroidShareSheet(app))
        vm.generate()
        settle { vm.state.value.pages.isNotEmpty() }
        assertTrue(vm.state.value.pages.first().body.contains("你入库了 2 条毛线"))
    }
}
