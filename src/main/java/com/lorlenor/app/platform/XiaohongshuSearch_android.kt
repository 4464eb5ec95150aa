/*
 * Opens a keyword search in Xiaohongshu, trying a chain of intents until one starts. The query is
 * trimmed and URL-encoded, every candidate gets FLAG_ACTIVITY_NEW_TASK because the context may be
 * the application rather than an activity, and the first startActivity that does not throw ends
 * the loop.
 */
package com.lorlenor.app.platform

import android.content.Intent
import android.net.Uri
import com.lorlenor.app.LorlenorApplication
import com.lorlenor.shared.platform.ActivityHolder
import java.net.URLEncoder

private const val XHS_PACKAGE = "com.xingin.xhs"

/**
 * 小红书原生搜索，依次尝试：
 * 1) `xhsdiscover://search/result?keyword=`
 * 2) `xhsdiscover://search_result?keyword=`
 * 3) `https://www.xiaohongshu.com/search_result?keyword=` 并指定包名
 * 4) 仅启动小红书
 * 5) 最后用浏览器打开 Web 搜索
 */
fun openXiaohongshuSearch(query: String) {
    val q = query.trim()
    if (q.isEmpty()) return
    val context = ActivityHolder.get()
        ?: runCatching { LorlenorApplication.instance }.getOrNull()
        ?: return
    // If encoding throws, only spaces are replaced, e.g. "毛线 帽" becomes "毛线+帽" with the other
    // characters left raw.
    val encoded = runCatching { URLEncoder.encode(q, Charsets.UTF_8.name()) }
        .getOrElse { q.replace(" ", "+") }

    val candidates = listOf(
        Intent(Intent.ACTION_VIEW, Uri.parse("xhsdiscover://search/result?keyword=$encoded")),
        Intent(Intent.ACTION_VIEW, Uri.parse("xhsdiscover://search_result?keyword=$encoded")),
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.xiaohongshu.com/search_result?keyword=$encoded"),
        ).apply { setPackage(XHS_PACKAGE) },
        context.packageManager.getLaunchIntentForPackage(XHS_PACKAGE),
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.xiaohongshu.com/search_result?keyword=$encoded"),
        ),
    )
    for (intent in candidates) {
        if (intent == null) continue
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing handler makes startActivity throw, which counts as failure and moves on to the
        // next candidate; if every candidate fails, nothing happens.
        val ok = runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
        if (ok) return
    }
}
