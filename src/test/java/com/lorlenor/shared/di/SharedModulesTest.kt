/*
 * Starts the full shared Koin graph with the Android platform module and the platform definitions
 * below, then resolves every registered definition. Any definition whose dependencies cannot be
 * built makes that resolution throw and fails the test. After that it checks two starting states:
 * Pro is locked, and the yarn library catalog has no vendors. The database driver is closed and
 * Koin is stopped after each test.
 */
package com.lorlenor.shared.di

import app.cash.sqldelight.db.SqlDriver
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.AppSettingsRepositoryImpl
import com.lorlenor.shared.data.yarnlib.FileYarnLibCatalog
import com.lorlenor.shared.domain.repository.AppSettingsRepository
import com.lorlenor.shared.domain.repository.EntitlementRepository
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.initKoin
import com.lorlenor.shared.platform.AndroidAppFileStore
import com.lorlenor.shared.platform.AndroidBillingGateway
import com.lorlenor.shared.platform.AndroidDeviceIdentity
import com.lorlenor.shared.platform.AndroidPdfDocumentEngine
import com.lorlenor.shared.platform.AndroidShareSheet
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.BillingGateway
import com.lorlenor.shared.platform.DeviceIdentity
import com.lorlenor.shared.platform.PdfDocumentEngine
import com.lorlenor.shared.platform.RemoteConfigBootstrap
import com.lorlenor.shared.platform.ShareSheet
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SharedModulesTest {
    /** The platform definitions LorlenorApplication adds to the shared modules. */
    private val platformModule = module {
        single { DatabaseDriverFactory(androidContext()) }
        single<AppFileStore> { AndroidAppFileStore(androidContext()) }
        single<PdfDocumentEngine> { AndroidPdfDocumentEngine() }
        single<ShareSheet> { AndroidShareSheet(androidContext()) }
        single<BillingGateway> { AndroidBillingGateway(androidContext()) }
        single<DeviceIdentity> { AndroidDeviceIdentity(androidContext()) }
        single<YarnLibCatalog> { FileYarnLibCatalog(get()) }
        single<AppSettingsRepository> { AppSettingsRepositoryImpl(get<LorlenorDatabase>(), "YOUR_API_KEY") }
        single<RemoteConfigBootstrap> { RemoteConfigBootstrap("https://api.example/v1/config", "0.3.8-xianwai") }
    }

    @After fun stop() {
        // The driver is closed while Koin can still return it; getOrNull skips the close when Koin
        // never started.
        GlobalContext.getOrNull()?.get<SqlDriver>()?.close()
        stopKoin()
    }

    @OptIn(KoinInternalApi::class)
    @Test fun everyDefinitionResolvesAndProStartsLocked() = runBlocking {
        // The Android context is set in the start block so that the androidContext() calls in both
        // modules can resolve.
        initKoin(listOf(androidPlatformModule, platformModule)) { androidContext(RuntimeEnvironment.getApplication()) }
        val koin = GlobalContext.get()
        // Several registry keys can point to one definition, for example through bound types, so
        // distinct leaves one entry per definition.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        // A lower bound on the count stops the loop below from passing on a nearly empty registry.
        assertTrue(definitions.size > 40)
        // Each definition is resolved by its primary type and qualifier, which builds its whole
        // dependency chain.
        definitions.forEach { koin.get<Any>(it.primaryType, it.qualifier) }

        assertFalse(koin.get<EntitlementRepository>().isPro().first())
        // A fresh install's catalog lists no vendors.
        assertEquals(0, koin.get<YarnLibCatalog>().listVendors().size)
    }
}
