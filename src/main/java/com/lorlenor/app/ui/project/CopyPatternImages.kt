/*
 * Copies each source image path or URI into the "projects" subdirectory through the view model's
 * file store. Each copy is named after the project id and the source index. The extension is kept
 * only when it is a known image type, so "a.PNG" gives "png" while "x.tiff" or a source with no
 * dot gives "jpg".
 */
package com.lorlenor.app.ui.project

/**
 * 把图样库图片复制为项目图片。多图支持：对每一张都创建独立项目资源。
 */
internal fun copyPatternImages(
    sources: List<String>,
    model: ProjectCreateViewModel,
    projectId: String,
): List<String> =
    sources.mapIndexedNotNull { index, source ->
        val ext =
            source
                .substringAfterLast('.', "jpg")
                .lowercase()
                .takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif", "heic") }
                ?: "jpg"
        // A failed import becomes null and mapIndexedNotNull drops it. The result can therefore be
        // shorter than sources, while the index in each file name still follows the source
        // position.
        runCatching {
            model.fileStore
                .importFile(
                    sourceUriOrPath = source,
                    subdir = "projects",
                    preferredFileName = "project_${projectId}_from_pattern_${index}.$ext",
                ).absolutePath
        }.getOrNull()
    }
