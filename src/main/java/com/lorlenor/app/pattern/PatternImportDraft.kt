/*
 * Holds mutable, volatile fields describing a pattern awaiting import; clear resets them all.
 */
package com.lorlenor.app.pattern

/**
 * 待导入图解的草稿状态。
 */
class PatternImportDraft {
    @Volatile var id: String = ""
    @Volatile var pdfPath: String = ""
    @Volatile var pdfDisplayName: String = ""
    @Volatile var title: String = ""
    @Volatile var fromCloudDrive: Boolean = false

    fun clear() {
        id = ""
        pdfPath = ""
        pdfDisplayName = ""
        title = ""
        fromCloudDrive = false
    }

    /**
     * Ready needs non-blank id and pdfPath only; title, display name and cloud flag are not
     * checked.
     */
    val isReady: Boolean get() = id.isNotBlank() && pdfPath.isNotBlank()
}
