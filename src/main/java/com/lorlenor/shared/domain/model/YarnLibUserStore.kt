/*
 * Tracks which library products the user has favorited and which they have already seen; a product
 * absent from the seen set counts as new. Each set is read from its JSON-array file in patternsDir
 * on first access, cached in a volatile field, and rewritten whole after every change. A separate
 * marker file lets bootstrapSeenIfNeeded mark the full catalog seen only once.
 */
package com.lorlenor.shared.domain.model

import com.lorlenor.shared.platform.AppFileStore

/**
 * 产品库用户数据 (内存缓存 + 落盘到 patternsDir):
 *  - [favPath]  yarnlib_favorites.json  用户收藏的款 key ("vendorId/yarnId" 列表)
 *  - [seenPath] yarnlib_seen.json       已看过的款 key 列表 ([NEW] 判定依据)
 * 首次运行 bootstrap: 把当前全部款标为 seen.
 */
class YarnLibUserStore(private val fileStore: AppFileStore) {

    private val favPath: String get() = "${fileStore.patternsDir()}/yarnlib_favorites.json"
    private val seenPath: String get() = "${fileStore.patternsDir()}/yarnlib_seen.json"
    private val bootPath: String get() = "${fileStore.patternsDir()}/yarnlib_seen_boot.txt"

    @Volatile private var favCache: Set<String>? = null
    @Volatile private var seenCache: Set<String>? = null
    @Volatile private var bootDone: Boolean? = null

    fun favoriteKeys(): Set<String> = favCache ?: readKeys(favPath).also { favCache = it }

    fun isFavorite(vendorId: String, productId: String): Boolean =
        favoriteKeys().contains("$vendorId/$productId")

    /** 切换收藏; 返回切换后是否为收藏态. */
    fun toggleFavorite(vendorId: String, productId: String): Boolean {
        val key = "$vendorId/$productId"
        val cur = favoriteKeys().toMutableSet()
        // remove returns true when the key was present, so a favorite becomes unfavorited;
        // otherwise the key is added.
        val nowFav = if (cur.remove(key)) false else { cur.add(key); true }
        favCache = cur
        writeKeys(favPath, cur)
        return nowFav
    }

    fun seenKeys(): Set<String> = seenCache ?: readKeys(seenPath).also { seenCache = it }

    fun isNew(productKey: String): Boolean = !seenKeys().contains(productKey)

    /** 把给定款目合入 seen 集 (持久化). */
    fun markSeen(keys: Collection<String>) {
        if (keys.isEmpty()) return
        val next = seenKeys() + keys
        seenCache = next
        writeKeys(seenPath, next)
    }

    /** 首次运行 (尚无 boot 标记) 时一次性把全库目录标记为已看, 之后新增款才会出 NEW. */
    fun bootstrapSeenIfNeeded(allKeys: Collection<String>) {
        if (bootDone == true) return
        // The marker file persists across runs, while the volatile flag only skips rereading the
        // file within this instance.
        if (fileStore.readTextFile(bootPath) == "1") { bootDone = true; return }
        val next = seenKeys() + allKeys
        seenCache = next
        writeKeys(seenPath, next)
        fileStore.writeTextFile(bootPath, "1")
        bootDone = true
    }

    private fun readKeys(path: String): Set<String> {
        val raw = fileStore.readTextFile(path) ?: return emptySet()
        // Pulls every double-quoted string, allowing escaped characters inside, then undoes the
        // escaping that writeKeys applies; ["a/b","c"] yields {a/b, c}.
        return Regex("\"((?:\\\\.|[^\"\\\\])*)\"").findAll(raw)
            .map { m -> m.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\") }
            .filter { k -> k.isNotBlank() }
            .toSet()
    }

    private fun writeKeys(path: String, keys: Set<String>) {
        // Sorting makes the file content depend only on the set. Backslashes are escaped before
        // quotes so the added escapes are not doubled.
        val body = keys.sorted().joinToString(",") { k ->
            val esc = k.replace("\\", "\\\\").replace("\"", "\\\"")
            "\"$esc\""
        }
        fileStore.writeTextFile(path, "[$body]")
    }
}
