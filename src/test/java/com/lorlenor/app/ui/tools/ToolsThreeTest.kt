package com.lorlenor.app.ui.tools

import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.RemoteConfigRepositoryImpl
import com.lorlenor.shared.data.yarnlib.AndroidYarnLibSyncRepository
import com.lorlenor.shared.data.yarnlib.FileYarnLibCatalog
import com.lorlenor.shared.domain.model.YarnLibUserStore
import com.lorlenor.shared.platform.AndroidAppFileStore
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

/** Tools III: the yarn catalogue after a sync from the app-server stand-in, and the period reports. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ToolsThreeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val driver = DatabaseDriverFactory(app).createDriver()
    private val db = LorlenorDatabase(driver)
    private val files = AndroidAppFileStore(app)

    @After fun tearDown() = driver.close()

    @Test fun catalogueListsSyncedVendorsAProductsColoursAndKeepsAFavourite() {
        val dataDir = Files.createTempDirectory("appserver").toFile()
        File("stubs/appserver").copyRecursively(dataDir)
        val server = AppServerStub(dataDir).start()
        try {
            val http = createHttpClient()
            val config = RemoteConfigRepositoryImpl(db, http, "${server.baseUrl}/v1/config", "0.3.8-xianwai")
            val catalog = FileYarnLibCatalog(files)
            runBlocking {
                config.refresh()
                AndroidYarnLibSyncRepository(db, http, config, catalog, files).syncIfNeeded(true)
            }
            val list = BrandListViewModel(catalog, YarnLibUserStore(files))
            assertEquals(listOf("hillside"), list.state.value.vendors.map { it.id })

            val product = YarnLibProductViewModel(catalog, YarnLibUserStore(files), "hillside", "meadow-dk")
            assertEquals(listOf("01 Oat", "07 Moss"), product.product.value!!.colors.map { it.displayLabel() })
            product.toggleFavorite()
            val reopened = YarnLibProductViewModel(catalog, YarnLibUserStore(files), "hillside", "meadow-dk")
            assertTrue(reopened.isFavorite.value)
        } finally {
            server.stop()
            dataDir.deleteRecursively()
        }
    }
}
