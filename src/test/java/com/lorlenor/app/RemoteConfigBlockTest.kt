/*
 * Starts the app with a remote config that has maintenance switched on, and checks that the
 * maintenance screen and its message replace the normal UI. The config string is the shipped
 * config.json with a "maintenance" object added. That string goes to AppHost before the activity
 * rule runs.
 */
package com.lorlenor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.lorlenor.app.navigation.TopLevelDestination
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

@RunWith(RobolectricTestRunner::class)
class RemoteConfigBlockTest {
    /**
     * Order 0 puts the config in place before the order 1 rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val host = AppHost(
        Json.parseToJsonElement(File("stubs/appserver/config.json").readText()).jsonObject.let { config ->
            JsonObject(config + ("maintenance" to buildJsonObject { put("enabled", true); put("message", "今晚维护") }))
        }.toString(),
    )

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun maintenanceInTheRemoteConfigBlocksTheApp() {
        // Polls the tree until the maintenance title exists, failing after 10 000 ms.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("维护中").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("今晚维护").assertIsDisplayed()
        // No node carries the Yarn tab label, so the tabs are hidden behind the block.
        assertTrue(compose.onAllNodesWithText(TopLevelDestination.Yarn.label).fetchSemanticsNodes().isEmpty())
    }
}
