/*
 * Checks the category, knit stash and body measurement repositories on the app's database. It also
 * checks that the database file exists under the primary name and pins the current generation.
 * Each test makes one repository over the shared database and checks the flows or reads after its
 * writes.
 */
package com.lorlenor.shared.data.repository

import app.cash.sqldelight.db.SqlDriver
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LibraryDbNames
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.model.CategoryKind
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Runs the repositories on the app's own database file, opened by its driver factory. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LibraryRepositoriesTest {
    private val driver: SqlDriver = DatabaseDriverFactory(RuntimeEnvironment.getApplication()).createDriver()
    private val db = LorlenorDatabase(driver)

    @After fun close() = driver.close()

    @Test fun databaseFileIsTheCurrentGeneration() {
        // A query first makes the driver open the database, so the file exists when it is checked.
        db.metaQueries.selectMeta("none").executeAsOneOrNull()
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(LibraryDbNames.PRIMARY).exists())
        assertEquals(11, LibraryDbNames.currentGeneration())
    }

    @Test fun categoriesKeepTheirOrderAndMembership() = runBlocking {
        val repo = CategoryRepositoryImpl(db)
        val wool = repo.createCategory(CategoryKind.Yarn, "羊毛")
        val cotton = repo.createCategory(CategoryKind.Yarn, "棉")
        repo.createCategory(CategoryKind.Pattern, "毛衣")
        repo.renameCategory(cotton.id, "棉麻")
        // Categories of one kind keep their creation order after a rename, and the pattern
        // category is not listed with the yarn ones.
        assertEquals(listOf("羊毛", "棉麻"), repo.observeCategories(CategoryKind.Yarn).first().map { it.name })

        repo.setMembership(wool.id, "y1", true)
        repo.setMembership(cotton.id, "y1", true)
        repo.setMembership(cotton.id, "y1", false)
        // Adding and then removing y1 from cotton leaves only wool in its membership set.
        assertEquals(mapOf("y1" to setOf(wool.id)), repo.observeMembership(CategoryKind.Yarn).first())
        repo.deleteCategory(wool.id)
        // Deleting a category drops its memberships, and a yarn with no category left is missing
        // from the map entirely.
        assertTrue(repo.observeMembership(CategoryKind.Yarn).first().isEmpty())
    }

    @Test fun knitStashListsPatternsAndKeepsItsName() = runBlocking {
        val repo = KnitStashRepositoryImpl(db)
        assertEquals(KnitStashRepositoryImpl.DEFAULT_NAME, repo.observeListName().first())
        // Pattern ids are trimmed, so " p1 " is stored as "p1".
        repo.add(" p1 ")
        repo.add("p2")
        repo.remove("p2")
        assertTrue(repo.contains("p1"))
        assertFalse(repo.contains("p2"))
        assertEquals(setOf("p1"), repo.observePatternIds().first())
        // A blank name restores the default list name.
        repo.setListName("  ")
        assertEquals(KnitStashRepositoryImpl.DEFAULT_NAME, repo.observeListName().first())
        repo.setListName("冬天")
        assertEquals("冬天", repo.observeListName().first())
    }

    /**
     * Only the id and the bust differ between the profiles these tests save.
     */
    private fun body(id: String, bust: Double?) = BodyMeasurement(
        id, id, "woman_m", null, null, bust, null, null, null, null, null,
        null, null, null, null, null, null, null, null, 1L,
    )

    @Test fun bodyProfilesFollowTheActiveOne() = runBlocking {
        val repo = BodyMeasurementRepositoryImpl(db)
        repo.save(body("a", 88.0))
        repo.save(body("b", 92.0))
        // The first saved profile becomes active when none is set.
        assertEquals("a", repo.getActiveId())
        repo.setActiveId("b")
        assertEquals(92.0, repo.get()!!.bust!!, 0.0)
        // Saving the same id again replaces the stored bust.
        repo.save(body("b", 95.0))
        assertEquals(95.0, repo.getById("b")!!.bust!!, 0.0)
        repo.delete("b")
        // Deleting the active profile makes the remaining one active.
        assertEquals("a", repo.getActiveId())
        repo.setActiveId(null)
        assertNull(repo.getActiveId())
        // Clearing the active id leaves the saved profiles in place.
        assertEquals(listOf("a"), repo.listAll().map { it.id })
    }
}
