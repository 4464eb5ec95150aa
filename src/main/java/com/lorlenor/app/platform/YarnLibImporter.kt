/*
 * Copies a content URI chosen by the user into a cache file, rejects any file that starts with the
 * YLB1 header, and installs the plain zip into the store's library directory. The existing library
 * is renamed to a ".bak" sibling before installing. It is restored if extraction fails or the
 * reloaded catalog lists no vendors, and the catalog is reloaded on both the success and failure
 * paths. A streaming AES-GCM reader for the YLB1 format and its key derivation are defined
 * alongside.
 */
package com.lorlenor.app.platform

import android.content.Context
import android.net.Uri
import com.lorlenor.shared.data.yarnlib.YarnLibZipInstaller
import com.lorlenor.shared.domain.yarnlib.YarnLibCatalog
import com.lorlenor.shared.platform.AppFileStore
import java.io.File
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** 导入毛线库 zip 包，解压到 AppFileStore.yarnlibDir（暂不处理 .ylb 加密包） */
object YarnLibImporter : KoinComponent {

    /**
     * The four-byte header "YLB1" also serves as GCM additional authenticated data in decryptYlb,
     * so changing it would make existing encrypted files fail authentication.
     */
    private val magic = byteArrayOf('Y'.code.toByte(), 'L'.code.toByte(), 'B'.code.toByte(), '1'.code.toByte())

    suspend fun importFromUri(sourceUri: String, passphrase: String): YarnLibImportResult =
        withContext(Dispatchers.IO) {
            val context: Context = get()
            val store: AppFileStore = get()
            val catalog: YarnLibCatalog = get()

            val cacheDir = File(context.cacheDir, "yarnlib-import").apply { mkdirs() }
            val incoming = File(cacheDir, "incoming.bin")
            copyUri(context, sourceUri, incoming)

            // Only files longer than 8 bytes pass; a file of exactly 8 bytes is rejected here,
            // before the existing library is touched.
            require(incoming.length() > 8) { "文件太小，不像毛线库包" }
            val zipFile = if (isYlb(incoming)) {
                error("调试阶段请使用未加密 zip（打包 data/vendors），暂不处理 .ylb 加密包")
            } else {
                incoming
            }

            val dest = File(store.yarnlibDir())
            // The old library is moved aside first so vendors from the previous package never survive
            // the import; it is put back if the new package cannot be installed.
            val backup = File(dest.path + ".bak")
            // A backup left over from an interrupted import is removed so that renameTo below does
            // not fail on an existing target.
            if (backup.exists()) backup.deleteRecursively()
            // If the rename fails, the import stops before anything is extracted, leaving the
            // current library in place.
            if (dest.exists()) check(dest.renameTo(backup)) { "无法备份现有毛线库" }

            val (extracted, vendors) = try {
                val installed = YarnLibZipInstaller.install(zipFile, dest)
                incoming.delete()
                if (zipFile != incoming) zipFile.delete()

                // Reload after extraction so listVendors sees the new files; an empty result throws
                // and the previous library is put back.
                catalog.reload()
                val found = catalog.listVendors()
                require(found.isNotEmpty()) { "解压后没有找到厂商（需要 vendor.json）。请打包 data/vendors 目录。" }
                installed to found
            } catch (e: Exception) {
                // Partially extracted files are removed before the backup is moved back; with no
                // backup, the library directory is left absent and the reload reflects that.
                dest.deleteRecursively()
                if (backup.exists()) backup.renameTo(dest)
                catalog.reload()
                throw e
            }
            // This is reached only after a successful install, so the previous library is no
            // longer needed.
            backup.deleteRecursively()

            YarnLibImportResult(
                vendors.size,
                extracted,
            )
        }

    /**
     * A file whose first read returns fewer than four bytes is treated as not encrypted rather
     * than failing.
     */
    private fun isYlb(file: File): Boolean =
        file.inputStream().use { input ->
            ByteArray(4).let { buf -> input.read(buf) == 4 && buf.contentEquals(magic) }
        }

    private fun copyUri(context: Context, sourceUri: String, dest: File) {
        if (dest.exists()) dest.delete()
        val uri = Uri.parse(sourceUri)
        // A null stream from the resolver falls through the elvis and raises
        // IllegalStateException.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output, bufferSize = 64 * 1024)
            }
        } ?: error("无法打开所选文件")
    }

    // 文件格式：magic(4) | 盐长度(2, 大端) | 盐 | nonce(12) | AES-GCM 密文
    private fun decryptYlb(blob: File, destZip: File, passphrase: String) {
        blob.inputStream().use { input ->
            run {
                val m = ByteArray(4)
                require(input.read(m) == 4 && m.contentEquals(magic)) { "不是 YLB1 文件" }
                // The length is big-endian, and masking with 0xFF stops negative bytes from
                // sign-extending: bytes 0x01, 0x00 give 256.
                val saltLen = ByteArray(2).let { s ->
                    require(input.read(s) == 2)
                    ((s[0].toInt() and 0xFF) shl 8) or (s[1].toInt() and 0xFF)
                }
                // Each single read must return the full count or require fails; a salt length of 0
                // skips the read.
                val salt = ByteArray(saltLen).also { require(saltLen == 0 || input.read(it) == saltLen) }
                val nonce = ByteArray(12).also { require(input.read(it) == 12) }

                val keyBytes = deriveKey(passphrase, salt)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    // The 128-bit tag is checked only in doFinal, so a wrong key or altered data
                    // throws there, after earlier update output has already been written to
                    // destZip.
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, nonce))
                    updateAAD(magic)
                }
                if (destZip.exists()) destZip.delete()
                FileOutputStream(destZip).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream, and a result of 0 also ends the loop.
                        if (n <= 0) break
                        val plain = cipher.update(buf, 0, n)
                        if (plain != null && plain.isNotEmpty()) out.write(plain)
                    }
                    val tail = cipher.doFinal()
                    if (tail.isNotEmpty()) out.write(tail)
                }
            }
        }
    }

    // 64 位十六进制口令直接作为密钥，否则用 PBKDF2 派生
    private fun deriveKey(passphrase: String, salt: ByteArray): ByteArray {
        val pass = passphrase.trim()
        if (pass.length == 64 && pass.all { it in "0123456789abcdefABCDEF" }) {
            // Hex pairs are parsed base 16 into 32 bytes, so "a1b2…" yields 0xA1, 0xB2, and so on.
            return pass.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // 200,000 iterations produce a 256-bit key for AES-256; the passphrase is trimmed first,
        // so surrounding whitespace does not change the key.
        val spec = PBEKeySpec(pass.toCharArray(), salt, 200_000, 256)
        return skf.generateSecret(spec).encoded
    }
}
