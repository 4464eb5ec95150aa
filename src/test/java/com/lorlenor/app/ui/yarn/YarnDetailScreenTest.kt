package com.lorlenor.app.ui.yarn

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.ui.components.LocalTopBarActions
import com.lorlenor.app.ui.components.LocalTopBarOverflow
import com.lorlenor.app.ui.components.LocalTopBarOverride
import com.lorlenor.app.ui.components.TopBarActionsState
import com.lorlenor.app.ui.components.TopBarOverflowState
import com.lorlenor.app.ui.components.TopBarOverrideState
import com.lorlenor.shared.domain.repository.YarnRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YarnDetailScreenTest {
    /** The app's Koin graph, and the test activity, which the app's manifest does not hold. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            startAppKoin()
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }

        override fun after() = stopAppKoin()
    }

    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun xianyuPosterForANonProUserLeadsToTheProPage() {
        runBlocking { koinGet<YarnRepository>().upsert(stockYarn("y1", name = "马海毛")) }
        val overflow = TopBarOverflowState()
        compose.setContent {
            val nav = rememberNavController()
            CompositionLocalProvider(
                LocalTopBarOverflow provides overflow,
                LocalTopBarOverride provides TopBarOverrideState(),
                LocalTopBarActions provides TopBarActionsState(),
            ) {
                NavHost(nav, startDestination = "detail") {
                    composable("detail") { YarnDetailScreen(nav, "y1") }
                    composable(Routes.PRO_UPGRADE) { Text("Pro 页面") }
                }
            }
        }
        compose.waitUntil(5_000) { overflow.entries.any { it.label == "分享到闲鱼" } }
        compose.runOnIdle { overflow.entries.first { it.label == "分享到闲鱼" }.onClick() }
        compose.onNodeWithText("Pro 页面").assertExists()
    }
}
