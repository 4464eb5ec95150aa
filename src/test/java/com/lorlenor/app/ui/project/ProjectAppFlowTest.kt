/*
 * Runs the project tab inside the real MainActivity against a local server started from the
 * stubs/appserver directory. The outer rule starts the server and points the remote config URL
 * property at it before the activity launches. Afterwards it stops Koin, clears the property and
 * stops the server. The test creates an untitled project through the skip path, then visits the
 * check-in, stitch-adjust and share pages, waiting for text before each click.
 */
package com.lorlenor.app.ui.project

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorlenor.app.MainActivity
import com.lorlenor.shared.data.repository.RemoteConfigRepositoryImpl
import com.lorlenor.stubs.AppServerStub
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
/**
 * The project tab as the app joins it (MainActivity, NavHost routes, Koin definitions), with the
 * app-server stand-in as host: new project by skip-and-save, then its detail page and the timeline,
 * stitch-adjust and share pages it links to.
 */
class ProjectAppFlowTest {
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        private lateinit var server: AppServerStub
        override fun before() {
            // The server is started from files under stubs/appserver, relative to the working
            // directory.
            server = AppServerStub(File("stubs/appserver")).start()
            // Set before the compose rule launches MainActivity, so the property is already in
            // place when the app starts.
            System.setProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY, "${server.baseUrl}/v1/config")
            // Registers the Compose resources context provider under its authority before the
            // activity starts.
            Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.lorlenor.app.resources.AndroidContextProvider")
        }
        override fun after() {
            // Koin is stopped here so it does not carry over into the next test.
            stopKoin()
            System.clearProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY)
            server.stop()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 seconds for any node whose text contains t.
     */
    private fun waitText(t: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun projectTabCreatesADraftAndOpensItsPages() {
        waitText("项目")
        // 项目 can match more than one node, and isSelectable picks the tab.
        compose.onNode(hasText("项目") and isSelectable()).performClick()
        waitText("暂无项目")
        compose.onNode(hasContentDescription("创建项目")).performClick()
        waitText("跳过并创建")
        // Several nodes may carry this text, so the first one is clicked.
        compose.onAllNodesWithText("跳过并创建")[0].performClick()
        waitText("未命名项目")
        compose.onNodeWithText("未命名项目").performClick()
        waitText("调针助手")
        compose.onNodeWithText("打卡").performClick()
        waitText("添加打卡")
        // Going back from the check-in page returns to the project detail, shown by its 调针助手
        // entry.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitText("调针助手")
        compose.onNodeWithText("调针助手").performClick()
        waitText("计算起针数")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitText("小红书分享")
        compose.onNodeWithText("小红书分享").performClick()
        // The share page's text starts with the yarn emoji and the default project name.
        waitText("🧶 未命名项目")
    }
}
