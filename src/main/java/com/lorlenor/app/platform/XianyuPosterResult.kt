package com.lorlenor.app.platform

/**
 * 海报结果描述：
 * - [appFilePath]：App 私有目录下海报文件的绝对路径。
 * - [savedToGallery]：是否已成功写入系统相册。
 * - [embeddedPhotoCount]：海报内渲染的用户图片数。
 */
data class XianyuPosterResult(
    val appFilePath: String,
    val savedToGallery: Boolean,
    val embeddedPhotoCount: Int,
)
