/*
 * Gives each project test class the app's database, repositories, file store and bookmark store
 * under Robolectric, plus builders for minimal Pattern, Yarn and Project values. Main is replaced
 * by an unconfined test dispatcher before each test and restored after it, when the driver is also
 * closed. View-model coroutines therefore start at once, while repository work still completes
 * elsewhere, and tests bridge the gap with eventually, which polls a read until it is non-null.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.BodyMeasurementRepositoryImpl
import com.lorlenor.shared.data.repository.PatternRepositoryImpl
import com.lorlenor.shared.data.repository.ProjectRepositoryImpl
import com.lorlenor.shared.data.repository.YarnRepositoryImpl
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectBookmarkStore
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.platform.AndroidAppFileStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/**
 * The app's own database file, repositories and file store under Robolectric; viewModelScope runs
 * on an unconfined Main, and the repositories' own dispatchers are waited for with [eventually].
 */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class ProjectTestFixture {
    /**
     * JUnit creates a new instance for every test, so each test opens its own driver, which
     * tearDown closes.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val driver = DatabaseDriverFactory(app).createDriver()
    val db = LorlenorDatabase(driver)
    val projects = ProjectRepositoryImpl(db)
    val patterns = PatternRepositoryImpl(db)
    val yarns = YarnRepositoryImpl(db)
    val bodies = BodyMeasurementRepositoryImpl(db)
    val files = AndroidAppFileStore(app)
    val bookmarks = ProjectBookmarkStore(files)

    /**
     * An unconfined Main runs viewModelScope launches on the calling thread right away, up to
     * their first suspension.
     */
    @Before fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After fun tearDown() {
        Dispatchers.resetMain()
        driver.close()
    }

    /** Polls [read] until it gives a non-null value (5 s at most). */
    fun <T : Any> eventually(read: suspend () -> T?): T = runBlocking {
        // A read that stays null past 5000 ms throws TimeoutCancellationException and fails the
        // test; with 20 ms between reads that is at most about 250 polls. The runBlocking wrapper
        // lets both plain tests and tests already inside runBlocking call it.
        withTimeout(5_000) {
            var value = read()
            while (value == null) {
                delay(20)
                value = read()
            }
            value
        }
    }

    /**
     * Writes three bytes under the cache directory and returns the absolute path; copy and import
     * tests only need the file to exist.
     */
    fun imageFile(name: String): String =
        File(app.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }.absolutePath

    /**
     * The title is always 图解 plus the id, which the create test expects as the prefilled project
     * name; optional fields are null and both timestamps are 1.
     */
    fun pattern(id: String, imagePaths: List<String> = emptyList()) = Pattern(
        id = id, title = "图解$id", pdfPath = "", style = "毛衣", colorTags = null, season = null,
        difficulty = null, knittedBefore = false, yarnRequirementsJson = null, stitchTags = null,
        structureNotes = null, sizesJson = null, gaugeText = null, imagePaths = imagePaths,
        createdAt = 1, updatedAt = 1,
    )

    /**
     * A DK yarn with 100 of 100 g left and a gauge of 22 by 30 on 4.0 mm; fields not passed keep
     * their defaults, and tests set sold or isDraft through copy.
     */
    fun yarn(id: String, name: String) = Yarn(
        id = id, name = name, brand = "牌子", colorName = "红", colorHex = null, weight = YarnWeight.DK,
        nmValue = null, thicknessMode = ThicknessMode.Weight, fiber = "羊毛", price = null,
        totalGrams = 100.0, remainingGrams = 100.0, gaugeStitches = 22.0, gaugeRows = 30.0,
        gaugeNeedleMm = 4.0, barcode = null, imagePaths = emptyList(), notes = null, forSale = false,
        createdAt = 1, updatedAt = 1,
    )

    /**
     * Status defaults to Active and progress to null, so progress checks start from no value.
     */
    fun project(id: String, name: String, status: ProjectStatus = ProjectStatus.Active, yarnIds: List<String> = emptyList()) =
        Project(
            id = id, name = name, patternId = null, needleMm = null, status = status, progressPercent = null,
            notes = null, yarnIds = yarnIds, createdAt = 1, updatedAt = 1,
        )
}
