package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.YarnColorPalette
import com.lorlenor.shared.domain.model.YarnWeight
import com.lorlenor.shared.domain.repository.YarnRepository
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import androidx.lifecycle.viewModelScope

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YarnListViewModelTest {
    private lateinit var repo: YarnRepository
    private lateinit var vm: YarnListViewModel

    @Before fun setUp() = runBlocking {
        startAppKoin()
        repo = koinGet()
        repo.upsert(stockYarn("a", brand = "Alpha", colorName = "米白", weight = YarnWeight.DK))
        repo.upsert(stockYarn("b", brand = "Beta", colorName = "深灰", weight = YarnWeight.Bulky, barcode = "YARN-00007"))
        vm = koinGet()
        vm.yarns.launchIn(vm.viewModelScope)
        waitFor { vm.yarns.value.size == 2 }
    }

    @After fun tearDown() = stopAppKoin()

    private fun shownIds() = vm.yarns.value.map { it.id }.toSet()

    @Test fun filtersByBrandAndColourFamilyAndSearchesByThickness() {
        vm.setBrandFilter("alpha")
        waitFor { shownIds() == setOf("a") }
        vm.setBrandFilter("alpha")
        vm.setColorFamilyFilter(YarnColorPalette.familyOrderOf("深灰"))
        waitFor { shownIds() == setOf("b") }
        vm.clearSearch()
        vm.openSearchDraft()
        vm.applySearch()
        waitFor { shownIds() == setOf("a", "b") }
        vm.openSearchDraft()
        vm.setDraftWeight(YarnWeight.Bulky)
        vm.applySearch()
        waitFor { shownIds() == setOf("b") }
    }

    @Test fun batchMarkSoldMovesYarnsToSold() {
        vm.markSold(setOf("a", "b"))
        waitFor { vm.yarns.value.isEmpty() }
        vm.setShowSoldOnly(true)
        waitFor { shownIds() == setOf("a", "b") }
        assertTrue(runBlocking { repo.getById("a")!!.sold })
    }

    @Test fun scannedCodeFindsItsYarnAndUnknownCodeOpensTheNewYarnForm() {
        var found: String? = null
        var notFound: String? = null
        vm.lookupBarcode("yarn000007", { found = it.id }, { notFound = it })
        waitFor { found != null }
        assertEquals("b", found)
        vm.lookupBarcode(" 6901234567892 ", { found = "wrong" }, { notFound = it })
        waitFor { notFound != null }
        val form = GlobalContext.get().get<YarnEditViewModel> { parametersOf(null, notFound, null, null) }.form.value
        assertEquals("6901234567892", form.barcode)
        assertTrue(form.isNew)
    }
}
