/*
 * Checks the row counter, the tools hub's Pro gate, the needle inventory screen, body-profile
 * creation and the ease table. Instead of test dispatchers it uses settle, which repeatedly idles
 * Robolectric's main looper until a condition holds, and show, which launches a bare
 * ComponentActivity holding the composable under test for the compose rule to find. Tests that
 * need injection start Koin themselves; tearDown stops Koin and closes the per-instance driver
 * after every test.
 */
package com.lorlenor.app.ui.tools

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.BodyMeasurementRepositoryImpl
import com.lorlenor.shared.data.repository.EntitlementRepositoryImpl
import com.lorlenor.shared.domain.model.NeedleInventoryStore
import com.lorlenor.shared.domain.repository.EntitlementRepository
import com.lorlenor.shared.domain.service.BodyMeasurementTemplates
import com.lorlenor.shared.platform.AndroidAppFileStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator

/** Row counter, Pro gate of the hub, needle inventory, body profiles and the ease table, on the app's own database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CounterNeedleBodyToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val driver = DatabaseDriverFactory(app).createDriver()
    private val db = LorlenorDatabase(driver)
    private val repo = BodyMeasurementRepositoryImpl(db)

    @After fun tearDown() {
        stopKoin()
        driver.close()
    }

    /**
     * The rule changes 2 stitches every 3 rows, twice, as a decrease. Row 1 is silent; row 2 beeps
     * because the next row changes, and completeChange there is ignored; on row 3 it counts one
     * time done and moves the next change to row 6; row 5 beeps again. The label then reads -2 ×
     * 1/2, with one of two times done.
     */
    @Test fun counterRuleFiresOnItsRowsAndBeepsOnTheWarningRow() {
        // Played tones are recorded by the shadow across tests, so they are cleared before beeps
        // are counted.
        ShadowToneGenerator.reset()
        val vm = KnitRowCounterViewModel()
        vm.setEveryRowsText("3")
        vm.setStitchText("2")
        vm.setTimesText("2")
        vm.setIncrease(false)
        vm.startCounting()
        // The snapshot is read from KnitRowCounterSession, not from the view model, which is why
        // the finally block resets to setup.
        fun snap() = KnitRowCounterSession.snapshot.value!!
        fun beeps() = ShadowToneGenerator.getPlayedTones().size
        try {
            // settle with a constant true idles the looper once, letting queued work run before
            // the next check.
            vm.addRow(); settle { true }
            assertEquals(0, beeps())
            vm.addRow(); settle { beeps() == 1 } // row 2: the next row changes
            vm.completeChange()
            assertEquals(0, snap().completedTimes) // not on the change row yet
            vm.addRow(); vm.completeChange(); settle { true } // row 3
            assertEquals(1, snap().completedTimes)
            assertEquals(6, snap().nextChangeRow)
            assertEquals(1, beeps())
            vm.addRow(); vm.addRow(); settle { beeps() == 2 } // row 5 warns again
            assertEquals("-2 × 1/2", snap().stitchTimesLabel())
            assertEquals(2, beeps())
        } finally {
            vm.resetToSetup()
        }
    }

    /**
     * Only EntitlementRepository is bound, over an empty database, and the assertion shows such a
     * user is sent to me/pro rather than tools/chart when tapping the chart card.
     */
    @Test fun nonProTapOnTheChartCardLandsOnTheProPage() {
        startKoin { modules(module { single<EntitlementRepository> { EntitlementRepositoryImpl(db) } }) }
        show {
            val nav = rememberNavController()
            NavHost(nav, "tools") {
                composable("tools") { ToolsHubScreen(nav) }
                composable("me/pro") { Text("PRO-PAGE") }
                composable("tools/chart") { Text("CHART-PAGE") }
            }
        }
        compose.onNodeWithText("编织图表生成").performScrollTo().performClick()
        compose.onNodeWithText("PRO-PAGE").assertExists()
    }

    /**
     * One 4.0 mm straight needle is stored first; saving the add dialog without edits must add an
     * 8 mm circular needle, as the row text and the stored list show.
     */
    @Test fun aNeedleAddedIsListedBySize() {
        val store = NeedleInventoryStore(AndroidAppFileStore(app))
        store.add(4.0, com.lorlenor.shared.domain.model.NeedleKind.Straight)
        show { NeedleInventoryScreen(rememberNavController(), store) }
        compose.onNodeWithText("入库").performClick()
        compose.onNodeWithText("保存").performClick()
        // The row text separates its parts with ideographic spaces, so the match uses the same
        // characters.
        compose.onNodeWithText("8mm　环形针 1　直针 0").assertExists()
        assertEquals(listOf(4.0, 8.0), store.list().map { it.mm })
    }

    /**
     * Picking the child_3_4 template fills the form, but save refuses it until a name is set. The
     * saved profile must then become active, keep the name and carry the template's bust.
     */
    @Test fun aProfileFromATemplateSavesAndBecomesActive() {
        val vm = BodyMeasurementsViewModel(repo)
        settle { vm.profiles.value.isNotEmpty() }
        vm.openTemplatePicker(BodyMeasurementsViewModel.TemplatePickerMode.Add)
        vm.onTemplatePicked("child_3_4")
        assertFalse(vm.save()) // a blank name is refused
        vm.setName("小宝")
        assertTrue(vm.save())
        val id = vm.form.value.id
        // The active id is written asynchronously, so it is polled through settle.
        settle { runBlocking { repo.getActiveId() } == id }
        val saved = runBlocking { repo.get() }!!
        assertEquals(id, saved.id)
        assertEquals("小宝", saved.name)
        assertEquals(BodyMeasurementTemplates.find("child_3_4")!!.values.bust, saved.bust!!, 0.0)
    }

    /**
     * Profile p1 has bust 90.0 and is active before the view model is built. Each row's bounds
     * must be 90.0 plus that row's ease, so an ease of 5 to 10 cm would give 95.0 to 100.0.
     */
    @Test fun easeTableFollowsTheActiveProfilesBust() {
        runBlocking {
            repo.save(BodyMeasurementTemplates.toMeasurement("p1", "我", "woman_m", 0L).copy(bust = 90.0))
            repo.setActiveId("p1")
        }
        val vm = GarmentEaseViewModel(repo)
        settle { vm.rows.value.isNotEmpty() }
        vm.rows.value.forEach { row ->
            assertEquals(90.0 + row.easeId.bustEaseMinCm, row.minBust!!, 0.0)
            assertEquals(90.0 + row.easeId.bustEaseMaxCm, row.maxBust!!, 0.0)
        }
    }
}

/** Shows [content] in a plain activity, for the compose rule to find. */
internal fun show(content: @Composable () -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    // Robolectric's package manager resolves only activities it knows, so ComponentActivity is
    // registered before the launch.
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { content() } }
}

/** Runs the main looper until [done] holds; view-model work hops to background dispatchers. */
internal fun settle(done: () -> Boolean) {
    // Up to 300 rounds of idling plus a 10 ms sleep, roughly 3 s; if done never holds it just
    // returns, and the assertion that follows fails.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}
