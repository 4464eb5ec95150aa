package com.lorlenor.app.ui.yarn

import android.os.Looper
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeight
import org.junit.Assert.fail
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/** The app's own Koin graph, started by LorlenorApplication for each test. */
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

// TEMPORARY until LorlenorApplication compiles: a minimal graph.
internal fun ensureKoin() {
    if (GlobalContext.getOrNull() != null) return
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    val db = com.lorlenor.shared.data.db.LorlenorDatabase(com.lorlenor.shared.data.db.DatabaseDriverFactory(app).createDriver())
    org.koin.core.context.startKoin {
        modules(org.koin.dsl.module {
            single<android.content.Context> { app }
            single<com.lorlenor.shared.platform.AppFileStore> { com.lorlenor.shared.platform.AndroidAppFileStore(app) }
            single<com.lorlenor.shared.domain.repository.YarnRepository> { com.lorlenor.shared.data.repository.YarnRepositoryImpl(db) }
            single<com.lorlenor.shared.domain.repository.CategoryRepository> { com.lorlenor.shared.data.repository.CategoryRepositoryImpl(db) }
            single<com.lorlenor.shared.domain.repository.ProjectRepository> { java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(com.lorlenor.shared.domain.repository.ProjectRepository::class.java)) { _, _, _ -> error("unused") } as com.lorlenor.shared.domain.repository.ProjectRepository }
            factory { YarnListViewModel(get(), get(), get(), get()) }
        })
    }
}
