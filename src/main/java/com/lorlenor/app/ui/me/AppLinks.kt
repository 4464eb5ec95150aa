/*
 * Keeps the outbound web, search and feedback addresses as compile-time constants.
 */
package com.lorlenor.app.ui.me

// 对外链接集中管理
object AppLinks {
    const val PRODUCT_HOME = "https://product.example/"
    const val XIAOHONGSHU_SEARCH = "https://www.xiaohongshu.com/search_result?keyword=LorleNor%20%E7%BA%BF%E5%A4%96"
    const val FEEDBACK_EMAIL = "feedback@product.example"
    /**
     * Built from FEEDBACK_EMAIL, so changing that constant also changes this mailto address.
     */
    const val MAILTO_FEEDBACK = "mailto:$FEEDBACK_EMAIL?subject=LorleNor%20%E5%BB%BA%E8%AE%AE%E4%B8%8E%E5%8F%8D%E9%A6%88"
}
