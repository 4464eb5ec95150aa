/*
 * Renders the yarn screens in a Compose test host and checks where their clicks lead. show()
 * builds a NavHost with the given start route inside the three top bar composition locals, which
 * the screens read. The YARN, SCAN and "detail" routes host the real screens; YARN_DETAIL,
 * PRO_UPGRADE and YARN_EDIT render plain Text with their argument, so a test asserts where it
 * landed by looking for that text. Data is put in through the Koin repository before show, and
 * each test waits up to 5 s for the first rows.
 */
package com.lorlenor.app.ui.yarn

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.arg
import com.lorlenor.app.ui.destination
import com.lorlenor.app.ui.components.LocalTopBarActions
import com.lorlenor.app.ui.components.LocalTopBarOverflow
import com.lorlenor.app.ui.components.LocalTopBarOverride
import com.lorlenor.app.ui.components.TopBarActionsState
import com.lorlenor.app.ui.components.TopBarOverflowState
import com.lorlenor.app.ui.components.TopBarOverrideState
import com.lorlenor.shared.domain.repository.YarnRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YarnScreensTest {
    /**
     * Order 0 makes this rule wrap the compose rule: its before runs first and its after runs
     * last. It registers ComponentActivity with Robolectric's package manager so the compose rule
     * can launch it, and it closes the database and Koin after the activity is gone.
     */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }

        override fun after() = stopAppKoin()
    }

    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Held in a field so a test can read the overflow entries that the detail screen registers.
     */
    private val overflow = TopBarOverflowState()

    private fun show(start: String) {
        compose.setContent {
            val nav = rememberNavController()
            CompositionLocalProvider(
                LocalTopBarOverflow provides overflow,
                LocalTopBarOverride provides TopBarOverrideState(),
                LocalTopBarActions provides TopBarActionsState(),
            ) {
                NavHost(nav, startDestination = start) {
                    composable(Routes.YARN) { YarnListScreen(nav) }
                    composable(Routes.SCAN) { YarnScanScreen(nav) }
                    composable(Routes.YARN_DETAIL) { Text("detail ${it.arguments?.getString("id")}") }
                    // A fixed "detail" route shows the real detail screen for yarn y1 without
                    // passing a route argument.
                    composable("detail") { YarnDetailScreen(nav, "y1") }
                    composable(Routes.PRO_UPGRADE) { Text("Pro 页面") }
                    destination(Routes.YARN_EDIT) { Text("new ${it.arg("barcode")}") }
                }
            }
        }
    }

    @Test fun listOpensAYarn() {
        runBlocking {
            koinGet<YarnRepository>().upsert(stockYarn("a", name = "羊绒线"))
            koinGet<YarnRepository>().upsert(stockYarn("b", name = "棉线"))
        }
        show(Routes.YARN)
        // Wait for the second row so that the list has loaded before clicking the first.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("棉线")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("羊绒线").performClick()
        compose.onNodeWithText("detail a").assertExists()
    }

    @Test fun theChosenSortShowsInTheListOrder() {
        runBlocking {
            listOf(9.0, 40.0, 18.0).forEachIndexed { i, price ->
                koinGet<YarnRepository>().upsert(stockYarn("$i", name = "线$price").copy(price = price, updatedAt = 10L - i))
            }
        }
        show(Routes.YARN)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("线9.0")).fetchSemanticsNodes().isNotEmpty() }
        // The sort button is found by its label prefix, since the rest of its text names the
        // current sort.
        compose.onNodeWithText("排序：", substring = true).performClick()
        compose.onNodeWithText("按价格").performClick()
        // Newest-updated first is 9, 40, 18; by price the rows must read 40, 18, 9 from the top.
        fun tops() = listOf(40.0, 18.0, 9.0).map { compose.onNodeWithText("线$it").fetchSemanticsNode().boundsInRoot.top }
        // tops() lists the row tops for prices 40, 18 and 9; they must already be in ascending
        // order, which means each row sits above the next.
        compose.waitUntil(5_000) { tops() == tops().sorted() }
    }

    @Test fun scanOfAnUnknownCodeOpensTheNewYarnFormWithIt() {
        show(Routes.SCAN)
        // The code is typed into the barcode field instead of coming from the camera; an unknown
        // code leads to the edit route with the code as its barcode argument.
        compose.onNodeWithText("条码").performTextInput("6901234567892")
        compose.onNodeWithText("查找").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("new 6901234567892")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A user who is not Pro and picks the share entry in the detail screen's overflow lands on the
     * Pro route.
     */
    @Test fun xianyuPosterForANonProUserLeadsToTheProPage() {
        runBlocking { koinGet<YarnRepository>().upsert(stockYarn("y1", name = "马海毛")) }
        show("detail")
        // The detail screen adds its overflow entries after it loads, so the test waits until the
        // entry exists.
        compose.waitUntil(5_000) { overflow.entries.any { it.label == "分享到闲鱼" } }
        // runOnIdle calls the entry's onClick on the UI thread once composition has settled.
        compose.runOnIdle { overflow.entries.first { it.label == "分享到闲鱼" }.onClick() }
        compose.onNodeWithText("Pro 页面").assertExists()
    }
}
