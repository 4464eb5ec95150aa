/*
 * Launches MainActivity and walks from the Me tab to the about page, then into the FAQ doc. It
 * checks that one of the doc's questions is shown. A JUnit rule prepares the Compose resources
 * context before launch and stops Koin afterwards.
 */
package com.lorlenor.app.ui.me

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorlenor.app.MainActivity
import com.lorlenor.app.navigation.TopLevelDestination
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** From the app's start: the Me tab, its about page, and one of the offline docs. */
@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    /**
     * Order 0 wraps the compose rule, so before() runs ahead of the activity launch and after()
     * runs once it is gone.
     */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            // Sets up Compose resources' AndroidContextProvider under this authority.
            Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.lorlenor.app.resources.AndroidContextProvider")
        }

        // Koin is global per JVM, and starting it again while it runs throws, so each test stops
        // it.
        override fun after() = stopKoin()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test fun aboutPageOpensADoc() {
        val meTab = TopLevelDestination.Me.label
        // Polls for up to 10 000 ms until the Me tab label exists, before clicking it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(meTab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(meTab).performClick()
        compose.onNodeWithText("关于").performClick()
        compose.onNodeWithText("常见问题解答").performClick()
        // substring matching, because the question is only part of a longer text node.
        compose.onNodeWithText("数据会丢吗", substring = true).assertIsDisplayed()
    }
}
