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
import androidx.compose.ui.test.onRoot
import com.lorlenor.app.navigation.TopLevelDestination
import com.lorlenor.shared.data.repository.RemoteConfigRepositoryImpl
import com.lorlenor.shared.platform.ProPayReturnBridge
import com.lorlenor.stubs.AppServerStub
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.jetbrains.compose.resources.AndroidContextProvider
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    /**
     * The app's host here: the app-server stand-in from stubs/ that the config URL setting points
     * at, and the Compose resources content provider, which a device starts from the manifest and
     * Robolectric does not, set up before the activity starts. Koin, which the application starts,
     * is stopped after each test.
     */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        private lateinit var server: AppServerStub

        override fun before() {
            server = AppServerStub(File("stubs/appserver")).start()
            System.setProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY, "${server.baseUrl}/v1/config")
            Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.lorlenor.app.resources.AndroidContextProvider")
        }

        override fun after() {
            stopKoin()
            System.clearProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY)
            server.stop()
        }
    }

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

    @Test
    fun proPayDeepLinkReachesTheBridge() {
        ProPayReturnBridge.consume()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lorlenor://pro/pay?orderId=x"))
        Robolectric.buildActivity(MainActivity::class.java, link).create()
        assertEquals("x", ProPayReturnBridge.consume())
    }
}
