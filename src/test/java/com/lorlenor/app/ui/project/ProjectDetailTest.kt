/*
 * Exercises the project detail, check-in timeline, stitch-adjust and share view models against the
 * fixture's database and file store. Each test seeds rows through the repositories, builds a view
 * model for one project id, then waits with eventually, because the view models load and write on
 * dispatchers the test does not drive. Where persistence is the point, assertions read back
 * through the repositories, so they check what was stored rather than what a view model holds. The
 * two builders keep constructor wiring in one place.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.data.repository.RemoteConfigRepositoryImpl
import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.service.DeepSeekChatClient
import com.lorlenor.shared.platform.ShareSheet
import io.ktor.client.HttpClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Project detail, check-in timeline, stitch-adjust helper and share text. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProjectDetailTest : ProjectTestFixture() {
    /**
     * Each call makes a fresh view model over the shared repositories, so anything one instance
     * sees must have come through the database.
     */
    private fun timelineViewModel(id: String) = ProjectTimelineViewModel(projects, files, id)

    /**
     * The chat client gets a plain HttpClient and a remote-config repository on the test database;
     * no test in this file calls the chat client directly.
     */
    private fun detailViewModel(id: String) = ProjectDetailViewModel(
        projects, patterns, yarns, bodies,
        DeepSeekChatClient(HttpClient(), RemoteConfigRepositoryImpl(db, HttpClient(), "http://127.0.0.1:9/config", "test")),
        bookmarks, id,
    )

    /**
     * Each write is awaited before the next, so the progress update cannot race the status change.
     * The check-in at 60 must then both add one timeline entry and raise the project's own
     * progress from 40 to 60, which the last assertion reads back from the repository.
     */
    @Test fun progressAndStatusPersistAndACheckInAddsItsEntry() = runBlocking {
        projects.upsert(project("a", "毛衣"))
        val detail = detailViewModel("a")
        detail.setStatus(ProjectStatus.OnHold)
        eventually { projects.getById("a")?.takeIf { it.status == ProjectStatus.OnHold } }
        detail.updateProgress(40)
        eventually { projects.getById("a")?.takeIf { it.progressPercent == 40 } }

        // A null first argument yields a new entry, as the singleOrNull read below shows; the
        // empty list means no photos.
        timelineViewModel("a").addOrUpdate(null, "织到腰", 60, emptyList())
        val entry = eventually { projects.listTimeline("a").singleOrNull() }
        assertEquals(60, entry.progressPercent)
        assertEquals("织到腰", entry.note)
        assertEquals(60, eventually { projects.getById("a")?.takeIf { it.progressPercent == 60 } }.progressPercent)
    }

    /**
     * The profile's only non-null length is 58.0, and size M lists both 袖长 48 and 衣长 66. The
     * expected 衣长 row pairs 58.0 with 66.0, giving +8.0 (66.0 − 58.0), so the value under the
     * exact name is chosen and 48 is not used.
     */
    @Test fun sizeComparisonTakesTheLengthUnderItsOwnNameBeforeABroaderMatch() = runBlocking {
        bodies.save(
            BodyMeasurement(
                "b1", "我", "woman_m", null, null, null, null, null, null, null, 58.0, null,
                null, null, null, null, null, null, null, 1,
            ),
        )
        val sizes = """[{"label":"M","measure":"袖长","value":"48"},{"label":"M","measure":"衣长","value":"66"}]"""
        patterns.upsert(pattern("p").copy(sizesJson = sizes))
        projects.upsert(project("a", "毛衣").copy(patternId = "p"))
        val detail = detailViewModel("a")
        // sizeDiffs is empty until profile and pattern have loaded; ifEmpty maps that to null so
        // eventually keeps polling.
        val diffs = eventually { detail.sizeDiffs.value.ifEmpty { null } }
        assertEquals(SizeDiffRow("衣长", "58.0", "66.0", "+8.0"), diffs.first { it.measure == "衣长" })
    }

    /**
     * Both times are in milliseconds from the same start of 5000: offsets of 0, 1 and 3 days label
     * as Day0, Day1 and Day3, so the first day counts as 0, not 1.
     */
    @Test fun checkInDaysAreNumberedFromDay0() {
        val day = TimeUnit.DAYS.toMillis(1)
        val labels = listOf(0L, day, 3 * day).map { ProjectDetailViewModel.checkInDayLabel(5_000L, 5_000L + it) }
        assertEquals(listOf("Day0", "Day1", "Day3"), labels)
    }

    /**
     * importPhotos reports through a callback, so photos starts null and the eventually in the
     * argument list waits for it before the entry is saved. The entry must carry exactly those
     * paths, and deleting it must empty both the view model's list and the stored timeline.
     */
    @Test fun aCheckInWithAPhotoIsListedAndDeleted() = runBlocking {
        projects.upsert(project("a", "围巾"))
        val timeline = timelineViewModel("a")
        var photos: List<String>? = null
        timeline.importPhotos(listOf(imageFile("shot.jpg"))) { photos = it }
        timeline.addOrUpdate(null, "", 10, eventually { photos })
        val listed = eventually { timeline.entries.value.singleOrNull() }
        assertEquals(photos, listed.imagePaths)
        timeline.delete(listed.id)
        eventually { timeline.entries.value.takeIf { it.isEmpty() } }
        assertTrue(projects.listTimeline("a").isEmpty())
    }

    /**
     * The profile fills several girths and lengths so compute has inputs; waiting on helper.body
     * first keeps compute from running before the profile has loaded.
     */
    @Test fun adjustHelperWritesItsResultIntoTheNotes() = runBlocking {
        bodies.save(
            BodyMeasurement(
                "b1", "我", "woman_m", null, null, 88.0, 94.0, 70.0, null, 38.0, 60.0, 56.0,
                null, null, null, null, null, null, null, 1,
            ),
        )
        projects.upsert(project("a", "开衫").copy(notes = "旧备注"))
        val helper = ProjectAdjustStitchesViewModel(projects, yarns, bodies, "a")
        eventually { helper.body.value }
        helper.compute()
        helper.writeNotes()
        // writeNotes keeps the old notes, adds a blank line, then a block marked 【调针建议】 that
        // includes the computed stitch count.
        val notes = eventually { projects.getById("a")?.notes?.takeIf { it.contains("【调针建议】") } }
        assertTrue(notes.startsWith("旧备注\n\n"))
        assertTrue(notes.contains("建议针数 ${helper.result.value!!.suggestedStitches}"))
    }

    /**
     * The ShareSheet here records only plain-text shares and ignores shareTextWithImage, so the
     * last assertion shows share() sent the generated text exactly once, through shareText.
     */
    @Test fun shareTextNamesTheProjectAndItsYarn() = runBlocking {
        yarns.upsert(yarn("y1", "马海毛"))
        projects.upsert(project("a", "春日开衫", yarnIds = listOf("y1")))
        val shared = mutableListOf<String>()
        val sheet = object : ShareSheet {
            override fun shareText(text: String, title: String?) { shared += text }
            override fun shareTextWithImage(text: String, imageAbsolutePath: String?, title: String?) = Unit
        }
        val vm = ProjectXiaohongshuShareViewModel(projects, patterns, yarns, sheet, "a")
        // shareText stays blank until the project and its yarn load; ifBlank maps that to null so
        // polling continues.
        val text = eventually { vm.shareText.value.ifBlank { null } }
        assertTrue(text, text.contains("春日开衫") && text.contains("马海毛"))
        vm.share()
        assertEquals(listOf(text), shared)
    }
}
