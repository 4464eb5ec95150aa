package com.lorlenor.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.lorlenor.app.cloud.BaiduOAuthReturnBridge
import com.lorlenor.app.ui.App
import com.lorlenor.shared.platform.ActivityHolder
import com.lorlenor.shared.platform.ProPayReturnBridge

class MainActivity : ComponentActivity() {

    /** Keeps the system splash on screen until the App composable signals it is ready. */
    @Volatile
    private var keepSystemSplash = true

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        // The splash stays while this returns true; onFirstFrame flips the volatile flag so the
        // change is seen from the splash's check.
        splash.setKeepOnScreenCondition { keepSystemSplash }
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        handleDeepLinkIntent(intent)
        setContent {
            App(
                onFirstFrame = { keepSystemSplash = false },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent() calls see this link, not the one the
        // activity was launched with.
        setIntent(intent)
        handleDeepLinkIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // ActivityHolder refers to this activity only between onResume and onPause, and is cleared
        // before super.onPause.
        ActivityHolder.set(this)
    }

    override fun onPause() {
        ActivityHolder.set(null)
        super.onPause()
    }

    private fun handleDeepLinkIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "lorlenor") return
        when (data.host) {
            "pro" -> {
                val path = data.path.orEmpty()
                if (path == "/pay" || path.startsWith("/pay")) {
                    ProPayReturnBridge.offer(data.getQueryParameter("orderId"))
                }
            }
            "baidu" -> {
                val path = data.path.orEmpty()
                if (path == "/oauth" || path.startsWith("/oauth")) {
                    // The whole URI string is passed, leaving any parsing of its query to the
                    // bridge.
                    BaiduOAuthReturnBridge.offer(data.toString())
                }
            }
        }
    }
}
