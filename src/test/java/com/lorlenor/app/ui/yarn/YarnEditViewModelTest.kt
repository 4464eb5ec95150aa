/*
 * Drives the yarn edit view model against the repository of the Koin graph that the application
 * starts for each test. Each test gets its editor from Koin with a yarn id and a scanned barcode,
 * followed by two nulls. It calls setters and save, then waits with waitFor for the saved flag,
 * the error text or the tag list. Separate tests cover four behaviours: saving fiber parts and
 * colours, refusing an empty name and then a duplicate barcode, renaming a location tag
 * everywhere, and deleting a removed photo file only at save.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.app.platform.YarnTagOptionsStore
import com.lorlenor.shared.data.mapper.decodeFiberParts
import com.lorlenor.shared.domain.model.YarnColorPalette
import com.lorlenor.shared.domain.repository.YarnRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class YarnEditViewModelTest {
    /**
     * The lazy delegate means Koin is read only when a test first uses repo, after the application
     * has started it.
     */
    private val repo: YarnRepository by lazy { koinGet() }

    @After fun tearDown() = stopAppKoin()

    /**
     * The parameter order is yarn id, barcode and then two nulls; a null yarn id gives a new,
     * empty form.
     */
    private fun editor(yarnId: String? = null, barcode: String? = null): YarnEditViewModel =
        GlobalContext.get().get { parametersOf(yarnId, barcode, null, null) }

    @Test fun savesANewYarnWithTwoFibersAndTwoColours() {
        val vm = editor()
        vm.setName("美丽诺")
        vm.addFiberType("羊毛")
        vm.addFiberType("真丝")
        vm.setFiberPercentAt(0, "70")
        // Percent text may end in %: both "70" and "30%" come back as the numbers 70.0 and 30.0 in
        // the fiber parts asserted below.
        vm.setFiberPercentAt(1, "30%")
        vm.toggleColor(YarnColorPalette.findByName("米白")!!)
        vm.toggleColor(YarnColorPalette.findByName("深灰")!!)
        vm.save()
        waitFor { vm.saved.value }
        val stored = runBlocking { repo.getById(vm.form.value.id) }!!
        assertEquals(listOf("羊毛" to 70.0, "真丝" to 30.0), decodeFiberParts(stored.fiber).map { it.type to it.percent })
        // Both picked colour names are kept in the order they were toggled, as parseColorNames
        // reads them back from the single colorName field.
        assertEquals(listOf("米白", "深灰"), parseColorNames(stored.colorName))
    }

    @Test fun refusesADuplicateBarcodeAndAnEmptyName() {
        runBlocking { repo.upsert(stockYarn("old", name = "旧线", barcode = "YARN-00003")) }
        // The scanned code yarn000003 is written differently from the stored YARN-00003, yet the
        // second save below is refused as a duplicate that names the old yarn.
        val vm = editor(barcode = "yarn000003")
        waitFor { vm.nameSuggestions.value.isNotEmpty() }
        vm.toggleColor(YarnColorPalette.findByName("米白")!!)
        vm.save()
        waitFor { vm.error.value != null }
        // With a duplicate barcode and no name, the first error asks for a name, so the name is
        // checked before the barcode.
        assertEquals("请填写名称", vm.error.value)
        vm.setName("新线")
        vm.save()
        // Once a name is set, the same save fails on the barcode, the message names the existing
        // yarn 旧线, and saved stays false.
        waitFor { vm.error.value?.contains("旧线") == true }
        assertFalse(vm.saved.value)
    }

    @Test fun renamingALocationTagRenamesItOnItsYarns() {
        runBlocking {
            repo.upsert(stockYarn("y1", storageLocation = "柜子"))
            repo.upsert(stockYarn("y2", storageLocation = "柜子"))
        }
        val vm = editor(yarnId = "y1")
        waitFor { vm.form.value.storageLocation == "柜子" }
        // The rename changes both stored yarns, the open form and the location tag store, so the
        // old name is gone from all three, as the asserts below check.
        vm.renameLocationTag("柜子", "衣柜")
        waitFor { "衣柜" in vm.locationTags.value && "柜子" !in vm.locationTags.value }
        assertEquals(listOf("衣柜", "衣柜"), runBlocking { listOf(repo.getById("y1"), repo.getById("y2")) }.map { it!!.storageLocation })
        assertEquals("衣柜", vm.form.value.storageLocation)
        assertFalse("柜子" in YarnTagOptionsStore.listLocations())
    }

    @Test fun aRemovedPhotoIsDeletedOnlyWhenTheYarnIsSaved() {
        val photo = File(RuntimeEnvironment.getApplication().filesDir, "y9.jpg").apply { writeText("jpg") }
        runBlocking { repo.upsert(stockYarn("y9").copy(imagePaths = listOf(photo.path))) }
        val vm = editor(yarnId = "y9")
        waitFor { vm.form.value.imagePaths.isNotEmpty() }
        // Removing a photo only drops its path from the form; the file is still on disk until save
        // succeeds, and only then is it gone.
        vm.removeImage(photo.path)
        assertTrue(photo.exists())
        vm.save()
        waitFor { vm.saved.value }
        assertFalse(photo.exists())
    }
}
