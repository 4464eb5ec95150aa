package com.lorlenor.app.ui.tools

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
import com.lorlenor.shared.domain.model.CustomStitchStore
import com.lorlenor.shared.platform.AndroidAppFileStore
import com.lorlenor.shared.platform.AppFileStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Tools II: stitch dictionary. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ToolsTwoTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val files = AndroidAppFileStore(RuntimeEnvironment.getApplication())
    private val stitches = CustomStitchStore(files)

    @After fun tearDown() = stopKoin()

    @Test fun aCustomStitchSavesAndIsFoundBySearch() {
        startKoin { modules(module { single<AppFileStore> { files }; single { stitches } }) }
        show {
            val nav = rememberNavController()
            NavHost(nav, Routes.STITCH_LIST) {
                destination(Routes.STITCH_LIST) { StitchListScreen(nav) }
                destination(Routes.STITCH_DETAIL) { StitchDetailScreen(nav, it.arg("id").orEmpty()) }
                destination(Routes.STITCH_ADD) { StitchAddScreen(nav, it.arg("name").orEmpty(), it.arg("editId").orEmpty()) }
            }
        }
        compose.onNodeWithContentDescription("新增").performClick()
        compose.onNodeWithText("名称（中文）").performTextInput("绕线泡泡针")
        compose.onNodeWithContentDescription("保存").performClick()
        assertEquals(listOf("绕线泡泡针"), stitches.list().map { it.nameZh })

        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNodeWithText("搜索").performTextInput("泡泡")
        compose.onNodeWithText("绕线泡泡针").assertExists()
    }
}
