/*
 * Packages the app's library (the SQLite database, the yarns, patterns and projects folders under
 * filesDir, and a barcode sequence counter) into a ZIP, and restores it. Export builds a staging
 * copy in cacheDir with prepareExportWorkDir, zips that copy to a URI or file path, and then
 * deletes the staging folder whether or not the export succeeded. Import unzips into
 * filesDir/library_restore_pending, checks meta.json and that a database is present, sets a
 * pending flag and relaunches the app. The live files are replaced only later, when
 * applyPendingRestoreIfNeeded runs in the restarted process. The public suspend functions run on
 * Dispatchers.IO and wrap any failure in a Result.
 */
package com.lorlenor.app.platform

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lorlenor.shared.data.db.LibraryDbNames
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * 资料库整库迁移：数据库 + filesDir 下用户资料目录 + 条码序号。
 */
object LibraryBackup : KoinComponent {

    /**
     * Writes through the content resolver, so destUri can be any URI the resolver can open for
     * writing. A null stream becomes a failed Result carrying the write error message.
     */
    suspend fun exportToUri(destUri: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val context = get<Context>()
            val workDir = prepareExportWorkDir(context)
            try {
                val out = context.contentResolver.openOutputStream(Uri.parse(destUri))
                    ?: error("无法写入导出文件")
                out.use { raw ->
                    ZipOutputStream(BufferedOutputStream(raw)).use { zip ->
                        zipDirectory(workDir, workDir, zip)
                    }
                }
                "已导出资料库（含数据库与应用内图片/PDF）。可复制到电脑或其它手机后在「我的」导入。"
            } finally {
                // Runs on success and on failure. By this point the use blocks have already closed
                // the ZIP stream.
                workDir.deleteRecursively()
            }
        }
    }

    /**
     * 把资料库 ZIP 写到给定的绝对路径，已存在的同名文件会被覆盖。
     */
    suspend fun exportToAbsolutePath(destAbsolutePath: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val context = get<Context>()
            val workDir = prepareExportWorkDir(context)
            try {
                val out = File(destAbsolutePath)
                out.parentFile?.mkdirs()
                if (out.exists()) out.delete()
                FileOutputStream(out).use { raw ->
                    ZipOutputStream(BufferedOutputStream(raw)).use { zip ->
                        zipDirectory(workDir, workDir, zip)
                    }
                }
                // Checks the file after the streams are closed, so an empty result reaches the
                // caller as a failure rather than as an empty backup.
                require(out.exists() && out.length() > 0L) { "导出文件为空" }
                "${out.name}${out.length()}"
            } finally {
                workDir.deleteRecursively()
            }
        }
    }

    /** [exportToAbsolutePath] for callers that want the message or an exception. */
    suspend fun writeBackupToFilePath(destAbsolutePath: String): String =
        exportToAbsolutePath(destAbsolutePath).getOrThrow()

    /** [importFromAbsolutePath] for callers that want the message or an exception. */
    suspend fun importFromFilePath(sourceAbsolutePath: String): String =
        importFromAbsolutePath(sourceAbsolutePath).getOrThrow()

    /**
     * Clears any leftover extraction from an earlier unfinished import before unzipping.
     * applyPendingRestoreIfNeeded later reads this same folder.
     */
    suspend fun importFromUri(sourceUri: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val context = get<Context>()
            val extractRoot = File(context.filesDir, "library_restore_pending").apply {
                deleteRecursively()
                mkdirs()
            }
            // A null stream makes the elvis raise the read error. Unzip exceptions, including
            // rejected entry paths, also end up in the Result.
            context.contentResolver.openInputStream(Uri.parse(sourceUri))?.use { input ->
                unzipTo(BufferedInputStream(input), extractRoot)
            } ?: error("无法读取导入文件")
            // Nothing in the live database changes here. The returned text only announces the
            // restart.
            finalizeImport(context, extractRoot)
        }
    }

    /**
     * 从给定绝对路径的备份文件导入，直接用文件流读取。
     */
    suspend fun importFromAbsolutePath(sourceAbsolutePath: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val context = get<Context>()
            val src = File(sourceAbsolutePath)
            // Rejects a missing or empty source before the pending folder is touched, so an
            // earlier extraction survives a bad path.
            require(src.exists() && src.length() > 0L) { "备份文件不存在或为空" }
            val extractRoot = File(context.filesDir, "library_restore_pending").apply {
                deleteRecursively()
                mkdirs()
            }
            src.inputStream().use { input ->
                unzipTo(BufferedInputStream(input), extractRoot)
            }
            finalizeImport(context, extractRoot)
        }
    }

    /**
     * Fails when no database file exists yet. It produces meta.json, database/, files/<dir> and
     * prefs/barcode_gen.json, which are the paths the import side looks for.
     */
    private fun prepareExportWorkDir(context: Context): File {
        val filesDir = context.filesDir
        val dbFile = context.getDatabasePath(DB_NAME)
        require(dbFile.exists()) { "数据库尚不存在，请先添加一些数据" }

        // Folds WAL contents into the main file so the copied database holds recent writes. Any
        // failure in this step is swallowed and the export continues.
        checkpointDatabase(context)

        val stamp = SimpleDateFormat("", Locale.getDefault()).format(Date())
        // The folder is deleted and recreated so leftovers from an earlier export with the same
        // name are not zipped.
        val workDir = File(context.cacheDir, "library_export_$stamp").apply {
            deleteRecursively()
            mkdirs()
        }

        // Records filesDir so that an import on a device with a different filesDir can rewrite the
        // absolute paths stored in the database.
        File(workDir, "meta.json").writeText(
            JSONObject()
                .put("formatVersion", 1)
                .put("dbName", DB_NAME)
                .put("exportedAt", System.currentTimeMillis())
                .put("filesDir", filesDir.absolutePath)
                .put("note", "相册选图入库时已复制到应用内 files/，本 ZIP 含完整可迁移资料库")
                .toString(),
        )

        val dbOut = File(workDir, "database").apply { mkdirs() }
        dbFile.copyTo(File(dbOut, DB_NAME), overwrite = true)
        val wal = File("${dbFile.path}")
        // These extra copies are made only when the source file exists.
        if (wal.exists()) wal.copyTo(File(dbOut, "$DB_NAME-wal"), overwrite = true)
        val shm = File("${dbFile.path}")
        if (shm.exists()) shm.copyTo(File(dbOut, "$DB_NAME-shm"), overwrite = true)

        val filesOut = File(workDir, "files").apply { mkdirs() }
        // Only these three folders are exported. A folder that is missing is skipped without
        // error.
        for (dirName in listOf("yarns", "patterns", "projects")) {
            File(filesDir, dirName).takeIf { it.exists() }?.copyRecursively(
                File(filesOut, dirName),
                overwrite = true,
            )
        }

        val genPrefs = context.getSharedPreferences("lorlenor_barcode_gen", Context.MODE_PRIVATE)
        File(workDir, "prefs").mkdirs()
        // last_seq defaults to 0 when it was never stored, so a fresh install exports 0.
        File(workDir, "prefs/barcode_gen.json").writeText(
            JSONObject().put("last_seq", genPrefs.getInt("last_seq", 0)).toString(),
        )
        return workDir
    }

    /**
     * Validates the extracted tree without replacing anything. meta.json must exist, formatVersion
     * (1 when absent) must equal 1, and a database file must be found. It then sets the pending
     * flag and restarts the app.
     */
    private fun finalizeImport(context: Context, extractRoot: File): String {
        val meta = findMeta(extractRoot)
            ?: error("不是有效的 Lorlenor 资料库 ZIP（缺少 meta.json）")
        val json = JSONObject(meta.readText())
        val version = json.optInt("formatVersion", 1)
        require(version == 1) { "不支持的资料库版本：$version" }

        val dbName = json.optString("dbName", DB_NAME)
        // Falls back to a database folder beside meta.json, which covers ZIPs whose meta.json sits
        // in a subfolder (findMeta searches up to depth 3).
        val dbSrcDir = File(extractRoot, "database").takeIf { it.exists() } ?: File(meta.parentFile, "database")
        findImportedDatabase(dbSrcDir, dbName)
            ?: error("ZIP 中没有数据库文件")

        // The flag is written with apply(), and scheduleRestart kills the process 400 ms later.
        context.getSharedPreferences(PREFS_RESTORE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PENDING, true)
            .apply()
        scheduleRestart(context)
        return "正在导入并重启应用以切换资料库…"
    }

    /** 若有待完成的导入，用解压出的资料替换数据库、用户资料目录与条码序号。 */
    fun applyPendingRestoreIfNeeded(context: Context) {
        // Returns at once unless finalizeImport set the flag, so an ordinary start costs one
        // preference read.
        val prefs = context.getSharedPreferences(PREFS_RESTORE, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_PENDING, false)) return

        val pendingRoot = File(context.filesDir, "library_restore_pending")
        // The finally block clears both the folder and the flag even when a step throws or
        // meta.json is missing. A broken backup is therefore attempted once, not on every start.
        try {
            val meta = findMeta(pendingRoot) ?: return
            val json = JSONObject(meta.readText())
            val oldFilesDir = json.optString("filesDir").trimEnd(*charArrayOf())
            val newFilesDir = context.filesDir.absolutePath.trimEnd(*charArrayOf())

            val dbSrcDir = File(pendingRoot, "database").takeIf { it.exists() } ?: File(meta.parentFile, "database")
            val dbSrc = findImportedDatabase(dbSrcDir, json.optString("dbName", DB_NAME))
                ?: error("")

            val dbDest = context.getDatabasePath(DB_NAME)
            // The database is replaced before the folders and before the path rewrite, which then
            // edits the newly copied file.
            copyDatabaseFiles(dbSrc, dbDest)

            val filesSrcRoot = File(pendingRoot, "files").takeIf { it.exists() } ?: File(meta.parentFile, "files")
            if (filesSrcRoot.exists()) {
                for (dirName in listOf("yarns", "patterns", "projects")) {
                    val src = File(filesSrcRoot, dirName)
                    val dest = File(context.filesDir, dirName)
                    // Runs only when the backup has a files folder. Each of the three folders is
                    // wiped even if the backup lacks it, so old and restored files never mix.
                    if (dest.exists()) dest.deleteRecursively()
                    if (src.exists()) src.copyRecursively(dest, overwrite = true)
                }
            }

            // Rewrites paths only when the backup recorded a filesDir that differs from the
            // current one. For example, a backup made under /a/files and restored under /b/files
            // gets that prefix replaced in each stored path column.
            if (oldFilesDir.isNotBlank() && oldFilesDir != newFilesDir) {
                rewriteAbsolutePaths(dbDest, oldFilesDir, newFilesDir)
            }

            val barcodeJson = File(pendingRoot, "prefs/barcode_gen.json").takeIf { it.exists() }
                ?: File(meta.parentFile, "prefs/barcode_gen.json")
            if (barcodeJson.exists()) {
                // The sequence is restored as stored, and 0 is used if the key is absent.
                val seq = JSONObject(barcodeJson.readText()).optInt("last_seq", 0)
                context.getSharedPreferences("lorlenor_barcode_gen", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("last_seq", seq)
                    .apply()
            }
        } finally {
            pendingRoot.deleteRecursively()
            prefs.edit().putBoolean(KEY_PENDING, false).apply()
        }
    }

    /**
     * 把生成号小于当前代的本地旧 DB 中代数最大者复制到当前文件名。
     *
     * 仅当当前 DB 不存在或没有用户数据、且旧库确有用户数据时才复制。
     */
    fun adoptLegacyLocalDatabaseIfNeeded(context: Context) {
        val dest = context.getDatabasePath(DB_NAME)
        val dir = dest.parentFile ?: return
        // Generations come from LibraryDbNames. Files whose names it cannot parse are dropped by
        // mapNotNull.
        val currentGen = LibraryDbNames.currentGeneration()
        // 只枚举当前代以前的 DB；当前代及更高代均排除。
        val legacy = (dir.listFiles() ?: emptyArray<File>())
            .mapNotNull { f -> LibraryDbNames.generationOf(f.name)?.let { gen ->
                if (gen < currentGen) f to gen else null } }
            .maxByOrNull { it.second }?.first ?: return
        // 已有当前 DB：仅当它没有用户数据时才用旧库覆盖。
        if (dest.exists()) {
            if (databaseHasUserData(dest)) return                  // 已有真实数据，绝不覆盖
            if (!databaseHasUserData(legacy)) return               // 两者都无数据，覆盖无意义
            copyDatabaseFiles(legacy, dest)                        // 当前库为空 → 汇入旧数据
            return
        }
        if (!databaseHasUserData(legacy)) return                   // 旧库无数据，保持现状
        copyDatabaseFiles(legacy, dest)
    }

    /**
     * Tries the name from meta.json first, then DB_NAME. Otherwise it takes the file with the
     * highest generation reported by LibraryDbNames, with unparseable names ranking as -1. Returns
     * null when the folder is missing or cannot be listed.
     */
    private fun findImportedDatabase(dbSrcDir: File, metaDbName: String): File? {
        if (!dbSrcDir.exists()) return null
        val preferred = listOf(metaDbName, DB_NAME)
            .map { File(dbSrcDir, it) }
            .firstOrNull { it.isFile }
        if (preferred != null) return preferred
        val dbs = dbSrcDir.listFiles()
            ?.filter { it.isFile && it.name.endsWith("", ignoreCase = true) }
            ?: return null
        return dbs.maxByOrNull { LibraryDbNames.generationOf(it.name) ?: -1 }
    }

    /**
     * Clears the destination before copying, then copies src over it with overwrite. The two
     * optional copies run only when their source file exists.
     */
    private fun copyDatabaseFiles(src: File, dest: File) {
        dest.parentFile?.mkdirs()
        dest.delete()
        File("${dest.path}").delete()
        File("${dest.path}").delete()
        src.copyTo(dest, overwrite = true)
        File("${src.path}").takeIf { it.exists() }?.copyTo(File("${dest.path}"), overwrite = true)
        File("${src.path}").takeIf { it.exists() }?.copyTo(File("${dest.path}"), overwrite = true)
    }

    /** 三张表中任一有行才算「有数据」；打开失败按无数据处理。 */
    private fun databaseHasUserData(file: File): Boolean {
        // A missing or zero-length file counts as empty without being opened.
        if (!file.exists() || file.length() == 0L) return false
        // Any failure to open or query the file, such as a non-SQLite file, yields false through
        // getOrDefault.
        return runCatching {
            val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                file.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY,
            )
            db.use {
                val yarns = countRows(it, "")
                val patterns = countRows(it, "pattern")
                val projects = countRows(it, "project")
                (yarns + patterns + projects) > 0L
            }
        }.getOrDefault(false)
    }

    private fun countRows(db: android.database.sqlite.SQLiteDatabase, table: String): Long {
        // Looks up sqlite_master first so that a table missing from an older schema counts as 0
        // instead of throwing. The return inside use leaves the whole function.
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table))
            .use { c -> if (!c.moveToFirst()) return 0L }
        // The table name is interpolated because SQL identifiers cannot be bound as parameters.
        return db.compileStatement("SELECT COUNT(*) FROM $table").simpleQueryForLong()
    }

    private fun checkpointDatabase(context: Context) {
        runCatching {
            // Opens the database by name, so it resolves to the file under the app's database
            // directory. Failures are ignored and the export copies the files as they are.
            val db = context.openOrCreateDatabase(DB_NAME, android.content.Context.MODE_PRIVATE, null)
            db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)?.close()
            db.close()
        }
    }

    /**
     * All column updates share one transaction, so either every listed column is rewritten or none
     * is. An open failure propagates to applyPendingRestoreIfNeeded, whose finally still clears
     * the pending state.
     */
    private fun rewriteAbsolutePaths(dbFile: File, oldFilesDir: String, newFilesDir: String) {
        val db = android.database.sqlite.SQLiteDatabase.openDatabase(
            dbFile.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE,
        )
        db.beginTransaction()
        try {
            replaceColumnPaths(db, oldFilesDir, newFilesDir, "", "image_paths")
            replaceColumnPaths(db, oldFilesDir, newFilesDir, "", "color_card_image_path")
            replaceColumnPaths(db, oldFilesDir, newFilesDir, "pattern", "pdf_path")
            replaceColumnPaths(db, oldFilesDir, newFilesDir, "pattern", "image_paths")
            replaceColumnPaths(db, oldFilesDir, newFilesDir, "pattern", "cover_image_path")
            replaceColumnPaths(db, oldFilesDir, newFilesDir, "project_timeline_entry", "image_paths")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Returns silently when the table or column is absent, so backups from older schemas restore
     * without error.
     */
    private fun replaceColumnPaths(
        db: android.database.sqlite.SQLiteDatabase,
        oldFilesDir: String,
        newFilesDir: String,
        table: String,
        column: String,
    ) {
        val tableExists = db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(table),
        ).use { it.moveToFirst() }
        if (!tableExists) return

        val columnExists = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            var found = false
            val nameIdx = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {
                if (cursor.getString(nameIdx) == column) {
                    found = true
                    break
                }
            }
            found
        }
        if (!columnExists) return

        // REPLACE substitutes every occurrence in the value, so columns holding several paths are
        // fully rewritten. With old "/a/files" and new "/b/files", "/a/files/yarns/1.jpg" becomes
        // "/b/files/yarns/1.jpg".
        db.execSQL(
            "UPDATE $table SET $column = REPLACE($column, ?, ?) WHERE $column IS NOT NULL",
            arrayOf(oldFilesDir, newFilesDir),
        )
    }

    /**
     * Checks the root directly first, then walks the tree to depth 3 and takes the first meta.json
     * in walk order.
     */
    private fun findMeta(root: File): File? {
        val atRoot = File(root, "meta.json")
        if (atRoot.exists()) return atRoot
        return root.walkTopDown()
            .maxDepth(3)
            .firstOrNull { it.isFile && it.name == "meta.json" }
    }

    /**
     * Recurses depth-first and names each entry relative to root with forward slashes, so
     * meta.json lands at the ZIP root. Empty directories produce no entries.
     */
    private fun zipDirectory(root: File, current: File, zip: ZipOutputStream) {
        current.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                zipDirectory(root, file, zip)
            } else {
                val entry = ZipEntry(file.relativeTo(root).invariantSeparatorsPath)
                zip.putNextEntry(entry)
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    private fun unzipTo(input: BufferedInputStream, destDir: File) {
        // Canonical paths resolve ".." and links before the comparison below.
        val destPath = destDir.canonicalPath
        ZipInputStream(input).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                val outFile = File(destDir, entry.name)
                // 拒绝解压到目标目录之外的条目
                val outPath = outFile.canonicalPath
                // Appending the separator stops a sibling such as "library_restore_pending2" from
                // passing the prefix test.
                if (outPath != destPath && !outPath.startsWith(destPath + File.separator)) {
                    throw IOException("ZIP 条目路径非法：${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    // copyTo reads until the ZipInputStream reports the end of the current entry.
                    FileOutputStream(outFile).use { zin.copyTo(it) }
                }
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }
    }

    /**
     * Starts the launcher activity in a new, cleared task, then kills the process 400 ms later on
     * the main looper, so the app comes back in a new process.
     */
    private fun scheduleRestart(context: Context) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        launch?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
        android.os.Handler(context.mainLooper).postDelayed({
            android.os.Process.killProcess(android.os.Process.myPid())
        }, 400)
        // Closes this activity's task stack only when the context is an Activity.
        if (context is Activity) context.finishAffinity()
    }

    /**
     * The file name of the current database, which export copies and restore overwrites.
     */
    private const val DB_NAME = "lorlenor_p11.db"
    private const val PREFS_RESTORE = "lorlenor_library_restore"
    private const val KEY_PENDING = "pending"
}
