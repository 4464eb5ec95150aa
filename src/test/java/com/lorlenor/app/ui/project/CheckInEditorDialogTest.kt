/*
 * Checks that the check-in editor dialog hands back the entry's time unchanged when its date
 * picker is opened and confirmed without a change. The test runs under a fixed UTC+8 default zone,
 * so an early-morning entry falls on a different calendar day than in UTC.
 */
package com.lorlenor.app.ui.project

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CheckInEditorDialogTest {
    /**
     * Outer rule: it sets the zone before the compose rule starts its activity and restores it
     * afterwards.
     */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // Read when the rule object is built, before before() changes it, so after() can put it
        // back.
        private val zone = TimeZone.getDefault()
        override fun before() {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
            val app = RuntimeEnvironment.getApplication()
            // createComposeRule needs ComponentActivity registered with Robolectric's package
            // manager before it can launch it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
        override fun after() = TimeZone.setDefault(zone)
    }

    @get:Rule(order = 1) val compose = createComposeRule()

    /** 07:00 on 2026-12-17 in UTC+8 is still 12-16 in UTC; confirming the picker keeps the day. */
    @Test fun confirmingThePickerKeepsAnEarlyMorningEntrysDay() {
        val entryAt = 1_797_462_000_000L
        var changed: Long? = null
        compose.setContent {
            CheckInEditorDialog(
                isNew = false, noteDraft = "", onNoteChange = {}, progressSlider = 0f, onProgressChange = {},
                entryAtDraft = entryAt, onEntryAtChange = { changed = it }, dayLabel = "Day 1",
                photoDraft = emptyList(), onRemovePhoto = {}, onAddFromGallery = {}, onAddFromCamera = {},
                onSave = {}, onDismiss = {},
            )
        }
        // Opens the date picker, then confirms it as it stands.
        compose.onNodeWithText("改日期").performClick()
        compose.onNodeWithText("确定").performClick()
        // If the day were shifted through UTC, the value handed to onEntryAtChange would differ
        // from entryAt.
        assertEquals(entryAt, changed)
    }
}
