package com.lorlenor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.lorlenor.app.navigation.TopLevelDestination
import com.lorlenor.shared.platform.ProPayReturnBridge
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Also the README's start command: prints the first screen's visible text and saves a
     * screenshot to target/app-start.png.
     */
    @Test
    fun appStartsFromMainActivityWithTheBottomBar() {
        val yarnTab = TopLevelDestination.Yarn.label
        compose.waitUntil(10_000) { compose.onAllNodesWithText(yarnTab).fetchSemanticsNodes().isNotEmpty() }
        // The bottom bar: one selectable item per tab, the first one selected.
        TopLevelDestination.entries.forEach { compose.onNode(hasText(it.label) and isSelectable()).assertIsDisplayed() }
        compose.onNode(hasText(yarnTab) and isSelectable()).assertIsSelected()

        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                .toList()
        }
        println("First screen: " + texts.joinToString(" | "))
        File("target").mkdirs()
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(shot)) }
        File("target/app-start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Tabs whose root screens are in the build: a tap selects the tab and shows its screen. */
    @Test
    fun tabsOpenTheirRootScreens() {
        val roots = mapOf(TopLevelDestination.Project to "暂无项目，点标题栏右上角创建", TopLevelDestination.Me to "备份与还原")
        compose.waitUntil(10_000) { compose.onAllNodes(isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        roots.forEach { (tab, text) ->
            compose.onNode(hasText(tab.label) and isSelectable()).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText(tab.label) and isSelectable()).assertIsSelected()
        }
    }

    /** 去看图解 from a floating counter switches to the pattern tab; the tools tab leads back to the counter. */
    @Test
    fun toolsTabLeadsBackToTheCounterAfterBrowsingPatterns() {
        ShadowSettings.setCanDrawOverlays(true)
        fun tab(d: TopLevelDestination) = compose.onNode(hasText(d.label) and isSelectable())
        fun waitText(t: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        waitText(TopLevelDestination.Tools.label)
        tab(TopLevelDestination.Tools).performClick()
        waitText("计数器")
        compose.onNodeWithText("计数器").performScrollTo().performClick()
        waitText("每几行")
        listOf("每几行" to "3", "针数" to "2", "重复次数" to "2").forEach { (field, value) ->
            compose.onNodeWithText(field).performTextInput(value)
        }
        compose.onNodeWithText("悬浮模式").performScrollTo().performClick()
        compose.onNodeWithText("开始计数").performScrollTo().performClick()
        waitText("去看图解")
        compose.onNodeWithText("去看图解").performClick()
        tab(TopLevelDestination.Pattern).assertIsSelected()
        tab(TopLevelDestination.Tools).performClick()
        waitText("去看图解")
        tab(TopLevelDestination.Tools).assertIsSelected()
        compose.onNodeWithText("结束计数").performClick()
    }

    @Test
    fun proPayDeepLinkReachesTheBridge() {
        ProPayReturnBridge.consume()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lorlenor://pro/pay?orderId=x"))
        Robolectric.buildActivity(MainActivity::class.java, link).create()
        assertEquals("x", ProPayReturnBridge.consume())
    }
}
