package com.lorlenor.app.cloud

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Hosts the Baidu Pan authorize page and captures the auth code, either from the redirect URL
 * or by scraping the page text, polling for a while after the page has loaded.
 */
@Composable
fun BaiduOAuthWebView(
    authorizeUrl: String,
    onRedirect: (String) -> Unit,
    onPageError: (String) -> Unit,
    modifier: Modifier,
) {
    // A one-element array lets the lambdas and WebView callbacks change the flag in place, and
    // remember keeps the same array across recompositions.
    val handled = remember { booleanArrayOf(false) }
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Holds the poll runnable that is currently queued, so it can be removed from the handler
    // later.
    val pollRuns = remember { arrayOfNulls<Runnable>(1) }
    DisposableEffect(Unit) {
        onDispose {
            // Removing the queued poll on dispose stops the scraping of a WebView that has left
            // the composition.
            pollRuns[0]?.let { handler.removeCallbacks(it) }
            pollRuns[0] = null
        }
    }
    val finishWith: (String) -> Unit = finishWith@{ url ->
        if (handled[0]) return@finishWith
        // The flag is set before onRedirect is called, so any title, poll or interface callback
        // that arrives afterwards returns early.
        handled[0] = true
        pollRuns[0]?.let { handler.removeCallbacks(it) }
        pollRuns[0] = null
        onRedirect(url)
    }
    val finishWithCode: (String) -> Unit = finishWithCode@{ code ->
        val c = code.trim()
        // A code that is blank after trimming is ignored, and capture can continue from later
        // text.
        if (c.isBlank()) return@finishWithCode
        finishWith("lorlenor://baidu/oauth?code=$c")
    }
    val tryCaptureFromText: (String?) -> Boolean = tryCaptureFromText@{ text ->
        val code = BaiduPanClient.extractAuthCode(text ?: "") ?: return@tryCaptureFromText false
        finishWithCode(code)
        true
    }
    val tryUrl: (String?) -> Boolean = tryUrl@{ url ->
        if (url.isNullOrBlank() || handled[0]) return@tryUrl false
        when {
            !BaiduPanClient.isHttpsOAuthCallback(url) && !BaiduPanClient.hasOAuthCredentialInUrl(url) -> false
            BaiduPanClient.hasOAuthCredentialInUrl(url) || url.startsWith("lorlenor://baidu/", true) -> {
                finishWith(url)
                true
            }
            BaiduPanClient.isHttpsOAuthCallback(url) -> true
            else -> false
        }
    }
    val scrapePage: WebView.() -> Unit = scrapePage@{
        if (handled[0]) return@scrapePage
        // The title is checked first because it is cheap; only if it has no code is the body text
        // fetched.
        if (tryCaptureFromText(title)) return@scrapePage
        evaluateJavascript(
            """(function(){
  var t = (document.title||'');
  var b = document.body ? (document.body.innerText||document.body.textContent||'') : '';
  return t + '\n' + b;
})();""",
        ) { raw ->
            if (handled[0]) return@evaluateJavascript
            // The result arrives as a JSON-encoded string literal.
            val text = raw
                ?.trim()
                ?.removeSurrounding("\"")
                ?.replace("\\n", "\n")
                ?.replace("\\\"", "\"")
                ?.replace("\\u003C", "<")
                ?: ""
            tryCaptureFromText(text)
        }
    }
    // A queued poll is removed first, so a repeated onPageFinished does not leave two polls
    // running.
    val startPolling: WebView.() -> Unit = {
        pollRuns[0]?.let { handler.removeCallbacks(it) }
        var left = 12
        val run = object : Runnable {
            override fun run() {
                // left-- is a post-decrement, so scrapePage runs 12 times: at 200 ms, then every
                // 400 ms, with the last at 4600 ms. The 13th run, at 5000 ms, finds left at 0 and
                // stops.
                if (handled[0] || left-- <= 0) return
                scrapePage()
                if (!handled[0]) handler.postDelayed(this, 400L)
            }
        }
        pollRuns[0] = run
        handler.postDelayed(run, 200L)
    }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // JavascriptInterface methods run on a background thread, so finishWithCode is
                // posted to the view's UI thread.
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun onPageText(text: String?) {
                        if (handled[0]) return
                        val code = BaiduPanClient.extractAuthCode(text ?: "") ?: return
                        post { finishWithCode(code) }
                    }
                }, "LorlenorOAuth")
                webChromeClient = object : WebChromeClient() {
                    override fun onReceivedTitle(view: WebView?, title: String?) {
                        if (handled[0]) return
                        val web = view ?: return
                        if (tryCaptureFromText(title)) return
                        val currentUrl = web.url ?: ""
                        // The page is scraped only when the current URL passes isOobSuccessPage or
                        // uses the lorlenor scheme, not on every title change.
                        if (BaiduPanClient.isOobSuccessPage(currentUrl) ||
                            currentUrl.startsWith("lorlenor://", ignoreCase = true)
                        ) {
                            web.scrapePage()
                        }
                    }
                }
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): Boolean {
                        val url = request?.url?.toString()
                        if (tryUrl(url)) return true
                        return url?.startsWith("lorlenor://", ignoreCase = true) == true
                    }

                    // This overload serves older API levels and applies the same rules.
                    @Deprecated("Deprecated in Java")
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        if (tryUrl(url)) return true
                        return url?.startsWith("lorlenor://", ignoreCase = true) == true
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        // The result is ignored here; a match has already called finishWith.
                        tryUrl(url)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        val web = view ?: return
                        if (handled[0]) return
                        if (tryUrl(url)) return
                        if (BaiduPanClient.isOobSuccessPage(url ?: "") ||
                            BaiduPanClient.hasOAuthCredentialInUrl(url ?: "")
                        ) {
                            // The page is scraped at once and then polled, because the code text
                            // may render only after onPageFinished.
                            web.scrapePage()
                            web.startPolling()
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?,
                    ) {
                        // Only main-frame failures are reported; failures of subresources are
                        // ignored. A fixed message is used when the error has no description.
                        if (request?.isForMainFrame == true) {
                            onPageError(error?.description?.toString() ?: "页面加载失败")
                        }
                    }
                }
                // Loading starts after both clients are set, so the first navigation is already
                // observed.
                loadUrl(authorizeUrl)
            }
        },
        modifier = modifier,
    )
}
