/*
 * Covers the custom-stitch dictionary screens, turning a picture into a colorwork chart, painting
 * and saving cells in the colorwork editor, and adding a motif by hand. UI tests start Koin with
 * the file store and whatever stores the screens resolve, mount a NavHost through show, and act on
 * visible text or content descriptions. View-model tests set image, size and colour count, confirm
 * the crop last, and use settle until the chart or canvas appears. Both colorwork tests read the
 * same generated 4×4 PNG.
 */
package com.lorlenor.app.ui.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.arg
import com.lorlenor.app.ui.destination
import com.lorlenor.shared.data.db.DatabaseDriverFactory
import com.lorlenor.shared.data.db.LorlenorDatabase
import com.lorlenor.shared.data.repository.YarnRepositoryImpl
import com.lorlenor.shared.data.yarnlib.FileYarnLibCatalog
import com.lorlenor.shared.domain.model.CustomStitchStore
import com.lorlenor.shared.domain.model.ImageCropInsets
import com.lorlenor.shared.domain.model.MotifStore
import com.lorlenor.shared.platform.AndroidAppFileStore
import com.lorlenor.shared.platform.AppFileStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Stitch dictionary, colorwork from an image, the colorwork editor, the motif library. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StitchColorworkMotifToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val files = AndroidAppFileStore(RuntimeEnvironment.getApplication())
    private val stitches = CustomStitchStore(files)
    private val driver = DatabaseDriverFactory(RuntimeEnvironment.getApplication()).createDriver()
    private val db = LorlenorDatabase(driver)

    @After fun tearDown() {
        stopKoin()
        driver.close()
    }

    /**
     * The Koin module holds the same CustomStitchStore the test keeps, so saves made on screen
     * show up in stitches.list(). Each route reads its arguments with arg, falling back to empty
     * strings.
     */
    private fun showStitchDictionary() {
        startKoin { modules(module { single<AppFileStore> { files }; single { stitches } }) }
        show {
            val nav = rememberNavController()
            NavHost(nav, Routes.STITCH_LIST) {
                destination(Routes.STITCH_LIST) { StitchListScreen(nav) }
                destination(Routes.STITCH_DETAIL) { StitchDetailScreen(nav, it.arg("id").orEmpty()) }
                destination(Routes.STITCH_ADD) { StitchAddScreen(nav, it.arg("name").orEmpty(), it.arg("editId").orEmpty()) }
            }
        }
    }

    /**
     * Saving with only the Chinese name must store exactly one stitch; after going back, searching
     * a part of that name must still find it.
     */
    @Test fun aCustomStitchSavesAndIsFoundBySearch() {
        showStitchDictionary()
        compose.onNodeWithContentDescription("新增").performClick()
        compose.onNodeWithText("名称（中文）").performTextInput("绕线泡泡针")
        compose.onNodeWithContentDescription("保存").performClick()
        assertEquals(listOf("绕线泡泡针"), stitches.list().map { it.nameZh })

        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNodeWithText("搜索").performTextInput("泡泡")
        compose.onNodeWithText("绕线泡泡针").assertExists()
    }

    /**
     * Stitches created in the store appear under 我的针法. onNodeWithText fails when more than one
     * node matches, which is how the name is checked to show once; the stitch without an
     * abbreviation shows the 暂无简称 / 别名 placeholder.
     */
    @Test fun aCustomStitchShowsItsNameOnceAndAnAbbreviationOnlyWhenItHasOne() {
        stitches.create("左上三并一", abbr = "k3tog")
        stitches.create("扭针单罗纹")
        showStitchDictionary()
        compose.onNodeWithText("我的针法").performClick()
        compose.onNodeWithText("左上三并一").assertExists()
        compose.onNodeWithText("扭针单罗纹").performClick()
        compose.onNodeWithText("暂无简称 / 别名").assertExists()
    }

    /**
     * Columns 0 and 1 are red, columns 2 and 3 blue; PNG is lossless, so the quality value of 100
     * has no effect.
     */
    private fun twoColourPng(): File {
        val bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        for (y in 0 until 4) for (x in 0 until 4) bmp.setPixel(x, y, if (x < 2) Color.RED else Color.BLUE)
        return File(RuntimeEnvironment.getApplication().cacheDir, "two.png").also { f ->
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test fun aTwoColourImageQuantizesToTwoColoursAndExportsAPng() {
        startKoin { modules(module { single<AppFileStore> { files } }) }
        val vm = ColorworkFromImageViewModel(MotifStore(files))
        vm.setImageUris(listOf(twoColourPng().path))
        vm.setColumns("4"); vm.setRows("4"); vm.setColors("2")
        vm.confirmCrop(ImageCropInsets())
        settle { vm.state.value.chart != null }
        // Alpha is forced to 0xFF before comparing, so palette entries stored without full alpha
        // still equal Color.RED and Color.BLUE.
        assertEquals(setOf(Color.RED, Color.BLUE), vm.state.value.chart!!.palette.map { it or 0xFF000000.toInt() }.toSet())
        vm.exportPng()
        // The export is finished once a file exists under colorwork and busy has cleared; it must
        // end in .png and decode as a bitmap.
        settle { File(files.yarnsDir(), "colorwork").listFiles().orEmpty().isNotEmpty() && !vm.state.value.busy }
        val png = File(files.yarnsDir(), "colorwork").listFiles()!!.single()
        assertTrue(png.name.endsWith(".png") && BitmapFactory.decodeFile(png.path) != null)
    }

    @Test fun paintingTwoCellsAndSavingGivesAMotifWithThoseCells() {
        startKoin { modules(module { single<AppFileStore> { files } }) }
        val motifs = MotifStore(files)
        val vm = ColorworkEditorViewModel(YarnRepositoryImpl(db), FileYarnLibCatalog(files), motifs)
        vm.setImageUri(twoColourPng().path)
        vm.setColumns("4"); vm.setRows("4"); vm.setColors("2")
        vm.confirmCrop(ImageCropInsets())
        settle { vm.state.value.hasCanvas }
        // cellSlots[0] is the top-left cell's slot; with two colours, 1 minus it is the other
        // slot, so the test does not depend on which slot red or blue received.
        val other = 1 - vm.state.value.cellSlots[0]
        vm.selectSlot(other)
        vm.paintCells(listOf(0 to 0, 1 to 0))
        vm.openMotifNameDialog()
        vm.setMotifTitleDraft("双色")
        vm.confirmAddToMotifLibrary()
        // Waits until the first motif's colorwork data can be loaded, not merely until the motif
        // is listed.
        settle { motifs.list().firstOrNull()?.let { motifs.loadColorworkData(it.id) } != null }
        val motif = motifs.list().single()
        assertEquals("双色", motif.title)
        val cells = motifs.loadColorworkData(motif.id)!!.cellSlots
        // The two painted cells must be the first two stored cells and both hold the other slot.
        assertEquals(listOf(other, other), cells.take(2))
    }

    /**
     * Tapping add and then going back must leave a motif titled 新花样 in the library list.
     */
    @Test fun aMotifMadeByHandIsListed() {
        startKoin { modules(module { single<AppFileStore> { files }; single { MotifStore(files) } }) }
        show {
            val nav = rememberNavController()
            NavHost(nav, Routes.TOOLS_MOTIF_LIBRARY) {
                destination(Routes.TOOLS_MOTIF_LIBRARY) { MotifLibraryScreen(nav) }
                destination(Routes.TOOLS_MOTIF_DETAIL) { MotifDetailScreen(nav, it.arg("id").orEmpty()) }
            }
        }
        compose.onNodeWithContentDescription("add").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("新花样").assertExists()
    }
}
