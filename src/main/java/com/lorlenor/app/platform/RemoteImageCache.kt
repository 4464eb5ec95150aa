/*
 * Turns image paths into local files: HTTP and HTTPS URLs are downloaded into a remote-images
 * folder under the app cache and reused while the cached copy passes the header check, and other
 * paths pass through unchanged. Callers for one URL share a Mutex from a map guarded by a plain
 * object lock, so one download per URL runs at a time. Each download goes to a .part file, is
 * checked, then moved into place.
 */
package com.lorlenor.app.platform

import android.content.Context
import android.util.Log
import com.lorlenor.shared.platform.createHttpClient
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.readBytes
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.io.use

/**
 * Downloads remote images into the app cache so they can be loaded as local files.
 */
object RemoteImageCache {
    private const val TAG = "LorlenorImg"
    private val httpClient by lazy { createHttpClient() }
    private val locksLock = Any()
    private val urlLocks = mutableMapOf<String, Mutex>()

    /** Returns a local filesystem path for [path], or null if download failed. Non-HTTP paths are returned as-is. */
    suspend fun resolveLocalPath(context: Context, path: String): String? {
        // The scheme test ignores case, so an uppercase HTTPS URL is also downloaded.
        if (path.startsWith("http://", ignoreCase = true) || path.startsWith("https://", ignoreCase = true)) {
            val file = downloadToCache(context, path) ?: return null
            return file.absolutePath
        }
        return path
    }

    private suspend fun downloadToCache(context: Context, url: String): File? {
        val dir = File(context.cacheDir, "remote-images").apply { mkdirs() }
        val namePart = url.substringAfterLast('/').take(80).ifBlank { "image.jpg" }
        // The URL hash is made unsigned, so a hash of -1 becomes 4294967295 and names carry no
        // minus sign; a URL ending in a slash has a blank last segment and gets image.jpg.
        val outFile = File(dir, "${url.hashCode().toUInt()}_$namePart")

        if (outFile.isFile && outFile.length() > 0 && isLikelyImageFile(outFile)) {
            return outFile
        }

        // The synchronized block only guards the map; the Mutex suspends instead of blocking while
        // the download runs.
        val lock = synchronized(locksLock) {
            urlLocks.getOrPut(url) { Mutex() }
        }
        lock.withLock {
            // Another caller may have finished the download while this one waited for the lock.
            if (outFile.isFile && outFile.length() > 0 && isLikelyImageFile(outFile)) {
                return outFile
            }
            // A cached file that failed the check is removed before fetching again.
            if (outFile.isFile) {
                outFile.delete()
            }

            val tmp = File(dir, outFile.name + ".part")
            val result = runCatching {
                val bytes = httpClient.get {
                    url(url)
                }.readBytes()
                // This return leaves downloadToCache with null before anything is written.
                if (bytes.isEmpty()) return null
                tmp.writeBytes(bytes)
                if (!isLikelyImageFile(tmp)) {
                    tmp.delete()
                    return null
                }
                if (outFile.isFile) outFile.delete()
                // If renaming fails, the bytes are copied over and the .part file removed.
                if (!tmp.renameTo(outFile)) {
                    tmp.copyTo(outFile, overwrite = true)
                    tmp.delete()
                }
                outFile.takeIf { it.isFile && it.length() > 0 }
            }.onFailure { e ->
                Log.e(TAG, "download_fail ${url.takeLast(48)}: ${e.message}")
                // Any exception is logged with the URL's last 48 characters, the .part file is
                // dropped and the result is null.
                tmp.delete()
            }.getOrNull()
            return result
        }
    }

    fun isLikelyImageFile(file: File): Boolean {
        // Files under 12 bytes are rejected before any signature is compared.
        if (!file.isFile || file.length() < 12) return false
        // Any read error counts as not an image.
        return runCatching {
            FileInputStream(file).use { input ->
                val head = ByteArray(12)
                val read = input.read(head)
                if (read < 3) return@use false
                when {
                    head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() -> true
                    read >= 8 &&
                        head[0] == 0x89.toByte() &&
                        head[1] == 0x50.toByte() &&
                        head[2] == 0x4E.toByte() &&
                        head[3] == 0x47.toByte() -> true
                    read >= 12 &&
                        head[0] == 0x52.toByte() &&
                        head[1] == 0x49.toByte() &&
                        head[2] == 0x46.toByte() &&
                        head[3] == 0x46.toByte() &&
                        head[8] == 0x57.toByte() &&
                        head[9] == 0x45.toByte() &&
                        head[10] == 0x42.toByte() &&
                        head[11] == 0x50.toByte() -> true
                    else -> {
                        // Up to 12 bytes are read as text; after leading whitespace it must start
                        // with < and contain svg.
                        val headText = String(head, 0, minOf(read, 12), Charsets.UTF_8).trimStart()
                        headText.startsWith("<") && headText.contains("svg", ignoreCase = true)
                    }
                }
            }
        }.getOrDefault(false)
    }
}
