package com.lorlenor.app.platform

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** 缓存上限（字节）。 */
private const val CacheBytes: Int = 32 * 1024 * 1024

/**
 * Loads a local or remote image off the main thread into a [LoadState] flow. Decoded bitmaps are
 * kept in a memory cache of [CacheBytes], keyed by path and size; when [load]'s path gives no
 * bitmap, the fallback path is tried.
 */
object RemoteBitmapLoader {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache =
        object : LruCache<String, Bitmap>(CacheBytes) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

    fun load(context: Context, path: String, maxSide: Int, fallbackPath: String?): StateFlow<LoadState> {
        val key = "$maxSide|$path|${fallbackPath.orEmpty()}"
        cache.get(key)?.let { return MutableStateFlow(LoadState(it, true)) }
        val state = MutableStateFlow(LoadState(null, false))
        val appContext = context.applicationContext
        scope.launch {
            val bitmap =
                runCatching { decodeSampledSuspend(appContext, path, maxSide) }.getOrNull()
                    ?: fallbackPath?.let { runCatching { decodeSampledSuspend(appContext, it, maxSide) }.getOrNull() }
            if (bitmap != null) cache.put(key, bitmap)
            state.value = LoadState(bitmap, true)
        }
        return state
    }
}
