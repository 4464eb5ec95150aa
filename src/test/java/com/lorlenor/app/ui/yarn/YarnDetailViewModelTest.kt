package com.lorlenor.app.ui.yarn

import androidx.lifecycle.viewModelScope
import com.lorlenor.shared.domain.repository.YarnRepository
import com.lorlenor.shared.domain.service.SimilarYarnMode
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YarnDetailViewModelTest {
    @Before fun setUp() = startAppKoin()

    @After fun tearDown() = stopAppKoin()

    @Test fun showsSimilarYarnByColourFamilyAndDeletes() {
        val repo: YarnRepository = koinGet()
        runBlocking {
            repo.upsert(stockYarn("grey", name = "A", colorName = "浅灰"))
            repo.upsert(stockYarn("grey2", name = "B", colorName = "深灰"))
            repo.upsert(stockYarn("white", name = "C", colorName = "米白"))
        }
        val vm: YarnDetailViewModel = GlobalContext.get().get { parametersOf("grey") }
        vm.similarYarns.launchIn(vm.viewModelScope)
        vm.setSimilarMode(SimilarYarnMode.SimilarColorFamily)
        waitFor { vm.similarYarns.value.isNotEmpty() }
        assertEquals(listOf("grey2"), vm.similarYarns.value.map { it.id })

        var done = false
        vm.delete { done = true }
        waitFor { done }
        assertEquals(setOf("grey2", "white"), runBlocking { repo.listAll() }.map { it.id }.toSet())
    }
}
