/*
 * Drives the pattern list, edit and detail screens through Compose on Robolectric, with the app's
 * Koin definitions supplying the repositories. Each test stores one pattern through Koin and hosts
 * the screens in a small NavHost that starts at the route under test. It then waits for the
 * pattern's text to appear and clicks through. Results are checked on screen or by polling the
 * repositories, since the screens write asynchronously.
 */
package com.lorlenor.app.ui.pattern

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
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
import com.lorlenor.app.ui.yarn.koinGet
import com.lorlenor.app.ui.yarn.stopAppKoin
import com.lorlenor.app.ui.yarn.waitFor
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.repository.KnitStashRepository
import com.lorlenor.shared.domain.repository.PatternRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The pattern list's long-press menu runs its actions. */
@RunWith(RobolectricTestRunner::class)
class PatternListMenuTest {
    /**
     * Outer rule: it runs before the compose rule launches its activity and after that rule has
     * torn down.
     */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            // createComposeRule launches a plain ComponentActivity, which Robolectric can start
            // only once its package manager lists it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }

        // Runs stopAppKoin only after the compose rule has finished with the activity.
        override fun after() = stopAppKoin()
    }

    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Writes pattern p1 through the repository Koin hands out, the same one the screens' view
     * models read.
     */
    private fun savePattern() = runBlocking {
        koinGet<PatternRepository>().upsert(
            Pattern(
                id = "p1", title = "春日毛衣", pdfPath = "p1.pdf", style = null, colorTags = null, season = null,
                difficulty = null, knittedBefore = false, yarnRequirementsJson = null, stitchTags = null,
                structureNotes = null, sizesJson = null, gaugeText = null, createdAt = 1, updatedAt = 1,
            ),
        )
    }

    /**
     * Assigned inside the composition, so tests can navigate only after show has composed.
     */
    private lateinit var nav: NavHostController

    /**
     * Provides the top-bar composition locals the screens read, then hosts the three screens. The
     * edit and detail routes are fixed to p1.
     */
    private fun show(start: String) = compose.setContent {
        nav = rememberNavController()
        CompositionLocalProvider(
            LocalTopBarOverflow provides TopBarOverflowState(),
            LocalTopBarOverride provides TopBarOverrideState(),
            LocalTopBarActions provides TopBarActionsState(),
        ) {
            NavHost(nav, startDestination = start) {
                composable(Routes.PATTERN) { PatternListScreen(nav) }
                composable("edit") { PatternEditScreen(nav, "p1") }
                composable("detail") { PatternDetailScreen(nav, "p1") }
            }
        }
    }

    @Test fun longPressMenuAddsThePatternToTheKnitStash() {
        savePattern()
        show(Routes.PATTERN)
        // Waits up to five seconds for the list to show the stored title.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("春日毛衣")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("春日毛衣").performTouchInput { longClick() }
        // Picks the knit-queue entry from the long-press menu. Its write is asynchronous, so the
        // repository is polled until it holds p1.
        compose.onNodeWithText("加入待织清单").performClick()
        waitFor { runBlocking { koinGet<KnitStashRepository>().contains("p1") } }
    }

    @Test fun editScreenOpensWithThePatternsTitle() {
        savePattern()
        show("edit")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("春日毛衣")).fetchSemanticsNodes().isNotEmpty() }
        // Choosing 背心 and then 其他 as the style must reveal the custom style field.
        compose.onNodeWithText("背心").performClick()
        compose.onNodeWithText("其他").performClick()
        compose.onNodeWithText("自定义款式").assertExists()
    }

    @Test fun detailShowsTheEditedPatternOnReturn() {
        savePattern()
        show("detail")
        // 用线 appearing marks the detail screen as loaded.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("用线")).fetchSemanticsNodes().isNotEmpty() }
        compose.runOnIdle { nav.navigate("edit") }
        // Changes designer and style in the repository while the edit screen is on top, as a save
        // there would.
        runBlocking { koinGet<PatternRepository>().run { upsert(getById("p1")!!.copy(designer = "林", style = "开衫")) } }
        compose.runOnIdle { nav.popBackStack() }
        // After the pop, the detail screen must show the new values, not the ones it loaded first.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("款式：开衫")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("设计师：林").assertExists()
    }
}
