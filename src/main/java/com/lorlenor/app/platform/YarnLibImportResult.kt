package com.lorlenor.app.platform

/** 导入 YarnLib 的结果统计：品牌数与文件数。 */
data class YarnLibImportResult(
    val vendorCount: Int,
    val fileCount: Int,
)
