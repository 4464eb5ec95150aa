package com.lorlenor.app.ui.me

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lorlenor.app.navigation.Routes
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AboutScreenTest {
    /** The test activity is not in the app's manifest: it is registered before the compose rule starts it. */
    @get:Rule(order = 0) val testActivity = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun aboutPageOpensADoc() {
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = Routes.ME_ABOUT) {
                composable(Routes.ME_ABOUT) { AboutScreen(nav) }
                composable(Routes.ME_ABOUT_DOC) { AboutDocScreen(nav, it.arguments?.getString("doc").orEmpty()) }
            }
        }
        compose.onNodeWithText("常见问题解答").performClick()
        compose.onNodeWithText("数据会丢吗", substring = true).assertIsDisplayed()
    }
}
