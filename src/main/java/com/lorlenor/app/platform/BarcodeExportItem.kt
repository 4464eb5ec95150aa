package com.lorlenor.app.platform

/**
 * 二维码导出结果：
 * - [appFilePath]：App 私有目录下导出文件的绝对路径。
 * - [savedToGallery]：是否已另存到相册。
 * - [content]：导出的正文内容。
 */
data class BarcodeExportItem(
    val appFilePath: String,
    val savedToGallery: Boolean,
    val content: String,
)
