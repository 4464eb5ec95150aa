/*
 * Checks the pattern edit view model on saving and on leaving without saving. The first test edits
 * the form's size list and saves it. The second shows that a failed PDF import and removing an
 * image from the form leave the files on disk in place.
 */
package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.data.yarnlib.FileYarnLibCatalog
import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.service.PatternSizesParser
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PatternEditViewModelTest : PatternTestSupport() {
    @Test
    fun savesEditedSizes() = runBlocking {
        val sizes = listOf(PatternSizeEntry("S", "88", "胸围"))
        patternRepo.upsert(pattern("p1", "Cable Pullover").copy(sizesJson = PatternSizesParser.toJson(sizes)))
        // The yarn library catalog reads from the same file store as the view model.
        val vm = PatternEditViewModel(patternRepo, fileStore, FileYarnLibCatalog(fileStore), "p1")
        // Waits until the stored sizes have loaded into the form, so the update below starts from
        // the loaded pattern.
        vm.form.awaitValue { it.sizes == sizes }

        val edited = sizes + PatternSizeEntry("M", "96", "胸围")
        vm.update { it.copy(sizes = edited) }
        vm.save()
        // save runs asynchronously, and saved turning true marks the write as done.
        vm.saved.awaitValue { it }
        assertEquals(edited, PatternSizesParser.parse(patternRepo.getById("p1")?.sizesJson))
        // Fields the edit did not touch, such as the title, must come through the save unchanged.
        assertEquals("Cable Pullover", patternRepo.getById("p1")?.title)
    }

    @Test
    fun leavingTheEditorUnsavedKeepsThePdfAndImages() = runBlocking {
        // The PDF and image sit in the patterns directory, as a saved pattern's files do. The
        // image only needs to exist, not to decode.
        val pdf = File(fileStore.patternsDir(), "p2.pdf").apply { writeBytes(makePdf(listOf(listOf("A"))).readBytes()) }
        val image = File(fileStore.patternsDir(), "p2.jpg").apply { writeText("jpg") }
        patternRepo.upsert(pattern("p2", "Lace").copy(pdfPath = pdf.path, imagePaths = listOf(image.path)))
        val vm = PatternEditViewModel(patternRepo, fileStore, FileYarnLibCatalog(fileStore), "p2")
        vm.form.awaitValue { it.imagePaths.isNotEmpty() }

        // A text file fails the import and sets error, and the test waits for that before going
        // on.
        vm.importPdf(File(context.cacheDir, "notes.txt").apply { writeText("not a pdf") }.path)
        vm.error.awaitValue { it != null }
        vm.removeImage(image.path)
        // Both files must still be there: the stored PDF still reads as a PDF and the image file
        // was not deleted.
        assertEquals(listOf(true, true), listOf(fileStore.looksLikePdf(pdf.path), image.exists()))
    }
}
