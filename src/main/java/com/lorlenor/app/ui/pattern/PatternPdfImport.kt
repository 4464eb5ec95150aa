package com.lorlenor.app.ui.pattern

import androidx.navigation.NavHostController
import com.lorlenor.app.navigation.Routes
import com.lorlenor.app.pattern.PatternImportDraft
import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.randomUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a picked PDF into the patterns folder as <id>.pdf, refuses (and removes) a file that is
 * not a PDF, fills the import draft and opens the import page. onDone runs either way.
 */
suspend fun importPatternPdf(
    uri: String,
    fileStore: AppFileStore,
    draft: PatternImportDraft,
    navController: NavHostController,
    onError: (String) -> Unit,
    onDone: () -> Unit,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            val id = randomUuid()
            val imported = fileStore.importFile(uri, "patterns", "$id.pdf")
            if (!fileStore.looksLikePdf(imported.absolutePath)) {
                fileStore.deleteIfExists(imported.absolutePath)
                error("所选文件不是有效 PDF")
            }
            val displayName = imported.displayName ?: fileStore.resolveDisplayName(uri)
            PdfPickResult(id, imported.absolutePath, displayName.substringBeforeLast('.').trim(), displayName)
        }
    }.onSuccess { pick ->
        draft.id = pick.id
        draft.pdfPath = pick.path
        draft.pdfDisplayName = pick.displayName
        draft.title = pick.title
        draft.fromCloudDrive = false
        navController.navigate(Routes.PATTERN_IMPORT)
    }.onFailure { e ->
        onError(e.message ?: "PDF 导入失败")
    }
    onDone()
}
