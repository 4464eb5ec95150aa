/*
 * Unpacks a zip archive into a destination folder, replacing whatever that folder held, and
 * returns how many files it wrote. install first asks detectVendorPrefix for the leading path
 * above the folder that holds vendor.json, then strips that path from each entry. Directories,
 * manifest.json and example folders are skipped, and paths containing ".." or resolving outside
 * the destination are rejected.
 */
package com.lorlenor.shared.data.yarnlib

import java.io.File
import java.util.zip.ZipFile

object YarnLibZipInstaller {

    fun install(zipFile: File, destRoot: File): Int {
        // Old contents are removed first, so the result holds only this archive's files.
        if (destRoot.exists()) destRoot.deleteRecursively()
        destRoot.mkdirs()

        var count = 0
        ZipFile(zipFile).use { zip ->
            val prefix = detectVendorPrefix(zip)
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.isDirectory) continue

                // Backslashes become slashes so these entries match the prefix and the path checks
                // below.
                var rel = entry.name.replace('\\', '/')
                if (rel.startsWith("/")) rel = rel.drop(1)

                if (prefix.isNotEmpty() && rel.startsWith(prefix)) {
                    rel = rel.removePrefix(prefix)
                }
                // An entry that equals the prefix itself, or the top-level manifest.json, is not
                // written.
                if (rel.isEmpty() || rel == "manifest.json") continue
                if (rel.startsWith("example/") || rel.contains("/example/")) continue
                if (rel.contains("..")) throw IllegalArgumentException("非法路径 $rel")

                val out = File(destRoot, rel)
                // Canonical paths resolve links and relative segments, so a path that escapes the
                // root is caught after resolution.
                val canonicalRoot = destRoot.canonicalPath
                val canonicalPath = out.canonicalPath
                if (!canonicalPath.startsWith(canonicalRoot)) {
                    throw IllegalArgumentException("非法路径 $rel")
                }
                out.parentFile?.mkdirs()
                zip.getInputStream(entry).use { ins ->
                    out.outputStream().use { outs -> ins.copyTo(outs, bufferSize = 65536) }
                }
                // Only written files are counted; skipped entries and directories are not.
                count++
            }
        }
        return count
    }

    // Returns the path (with trailing slash) of the directory that contains the vendor folder, or "" if none.
    private fun detectVendorPrefix(zip: ZipFile): String {
        val names = zip.entries().asSequence()
            .map { it.name.replace('\\', '/') }
            .toList()
        // A nested vendor.json outside example folders is preferred over one at the archive root.
        val vendorJson = names.firstOrNull { it.endsWith("/vendor.json") && !it.contains("/example/") }
            ?: names.firstOrNull { it == "vendor.json" }
            ?: return ""
        // For "pkg/libs/acme/vendor.json" the directory is "pkg/libs/acme", the id is "acme" and
        // the prefix is "pkg/libs/". A root "vendor.json" has no slash, so the prefix comes out
        // empty.
        val dir = vendorJson.substringBeforeLast('/')
        val vendorId = dir.substringAfterLast('/')
        val prefix = dir.removeSuffix(vendorId).removeSuffix("/")
        return if (prefix.isNotEmpty()) "$prefix/" else ""
    }
}
