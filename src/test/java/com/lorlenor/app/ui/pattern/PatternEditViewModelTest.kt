package com.lorlenor.app.ui.pattern

import com.lorlenor.shared.data.yarnlib.FileYarnLibCatalog
import com.lorlenor.shared.domain.model.PatternSizeEntry
import com.lorlenor.shared.domain.service.PatternSizesParser
import kotlinx.coroutines.runBlocking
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
        val vm = PatternEditViewModel(patternRepo, fileStore, FileYarnLibCatalog(fileStore), "p1")
        vm.form.awaitValue { it.sizes == sizes }

        val edited = sizes + PatternSizeEntry("M", "96", "胸围")
        vm.update { it.copy(sizes = edited) }
        vm.save()
        vm.saved.awaitValue { it }
        assertEquals(edited, PatternSizesParser.parse(patternRepo.getById("p1")?.sizesJson))
        assertEquals("Cable Pullover", patternRepo.getById("p1")?.title)
    }
}
