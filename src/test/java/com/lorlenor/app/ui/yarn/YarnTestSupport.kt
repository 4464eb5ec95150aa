package com.lorlenor.app.ui.yarn

import android.os.Looper
import app.cash.sqldelight.db.SqlDriver
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.AppSettingsRepositoryImpl
import com.lorlenor.shared.data.yarnlib.FileYarnLibCatalog
import com.lorlenor.shared.di.androidPlatformModule
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.repository.AppSettingsRepository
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
import org.junit.Assert.fail
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Koin graph LorlenorApplication starts (shared modules plus its platform definitions), with
 * the yarn view models as AppModules declares them; AppModules and LorlenorApplication are not in
 * the build yet.
 */
internal fun startAppKoin() {
    initKoin(
        listOf(
            androidPlatformModule,
            module {
                single { DatabaseDriverFactory(androidContext()) }
                single<AppFileStore> { AndroidAppFileStore(androidContext()) }
                single<PdfDocumentEngine> { AndroidPdfDocumentEngine() }
                single<ShareSheet> { AndroidShareSheet(androidContext()) }
                single<BillingGateway> { AndroidBillingGateway(androidContext()) }
                single<DeviceIdentity> { AndroidDeviceIdentity(androidContext()) }
                single<YarnLibCatalog> { FileYarnLibCatalog(get()) }
                single<AppSettingsRepository> { AppSettingsRepositoryImpl(get<LorlenorDatabase>(), "YOUR_API_KEY") }
                single<RemoteConfigBootstrap> { RemoteConfigBootstrap("https://api.example/v1/config", "0.3.8-xianwai") }
                factory { YarnListViewModel(get(), get(), get(), get()) }
                factory { (yarnId: String) -> YarnDetailViewModel(get(), get(), yarnId) }
                factory { (yarnId: String?, barcode: String?, mode: String?, fromYarn: String?) ->
                    YarnEditViewModel(get(), get(), get(), get(), get(), yarnId, barcode, mode, fromYarn)
                }
            },
        ),
    ) { androidContext(RuntimeEnvironment.getApplication()) }
}

internal fun stopAppKoin() {
    GlobalContext.getOrNull()?.get<SqlDriver>()?.close()
    stopKoin()
}

internal inline fun <reified T : Any> koinGet(): T = GlobalContext.get().get()

/** Runs the main looper until [condition] holds; view models and repositories hop threads. */
internal fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

internal fun stockYarn(
    id: String,
    name: String = "Yarn $id",
    brand: String? = null,
    colorName: String = "米白",
    weight: YarnWeight = YarnWeight.DK,
    barcode: String? = null,
    storageLocation: String? = null,
) = Yarn(
    id = id, name = name, brand = brand, colorName = colorName, colorHex = null, weight = weight,
    nmValue = null, thicknessMode = ThicknessMode.Weight, fiber = "", price = null, totalGrams = null,
    remainingGrams = null, gaugeStitches = null, gaugeRows = null, gaugeNeedleMm = null, barcode = barcode,
    imagePaths = emptyList(), notes = null, forSale = false, storageLocation = storageLocation,
    createdAt = 0L, updatedAt = 0L,
)
