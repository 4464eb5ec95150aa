package com.lorlenor.app.ui.tools

import android.os.Looper
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.BodyMeasurementRepositoryImpl
import com.lorlenor.shared.domain.service.BodyMeasurementTemplates
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tools I: body profiles and the ease table, on the app's own database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ToolsOneTest {
    private val app = RuntimeEnvironment.getApplication()
    private val driver = DatabaseDriverFactory(app).createDriver()
    private val repo = BodyMeasurementRepositoryImpl(LorlenorDatabase(driver))

    @After fun tearDown() = driver.close()

    @Test fun aProfileFromATemplateSavesAndBecomesActive() {
        val vm = BodyMeasurementsViewModel(repo)
        settle { vm.profiles.value.isNotEmpty() }
        vm.openTemplatePicker(BodyMeasurementsViewModel.TemplatePickerMode.Add)
        vm.onTemplatePicked("child_3_4")
        assertFalse(vm.save()) // a blank name is refused
        vm.setName("小宝")
        assertTrue(vm.save())
        val id = vm.form.value.id
        settle { runBlocking { repo.getActiveId() } == id }
        val saved = runBlocking { repo.get() }!!
        assertEquals(id, saved.id)
        assertEquals("小宝", saved.name)
        assertEquals(BodyMeasurementTemplates.find("child_3_4")!!.values.bust, saved.bust!!, 0.0)
    }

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

/** Runs the main looper until [done] holds; view-model work hops to background dispatchers. */
internal fun settle(done: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}
