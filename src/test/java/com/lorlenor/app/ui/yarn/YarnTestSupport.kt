/*
 * Shared helpers for the yarn UI tests, which run on the Koin graph and database that the
 * application starts for each test. koinGet reads from that graph, stockYarn builds a Yarn with
 * only the named fields set, waitFor pumps the main looper until a condition holds, and
 * stopAppKoin tears the graph down.
 */
package com.lorlenor.app.ui.yarn

import android.os.Looper
import app.cash.sqldelight.db.SqlDriver
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeight
import org.junit.Assert.fail
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** Koin is started by LorlenorApplication for each test; the database and Koin are closed after it. */
internal fun stopAppKoin() {
    // The driver is closed first, because it can no longer be looked up once Koin is stopped;
    // getOrNull skips the close when Koin was never started.
    GlobalContext.getOrNull()?.get<SqlDriver>()?.close()
    stopKoin()
}

internal inline fun <reified T : Any> koinGet(): T = GlobalContext.get().get()

/** Runs the main looper until [condition] holds; view models and repositories hop threads. */
internal fun waitFor(condition: () -> Boolean) {
    // 500 rounds with a 10 ms sleep each give a bound of about 5 s plus idle time, after which the
    // test fails.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

/**
 * Every other field is null, false or empty, and both timestamps are 0.
 */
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
