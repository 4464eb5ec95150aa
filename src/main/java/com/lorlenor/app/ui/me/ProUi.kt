/*
 * Holds the fixed strings for the pro screen. They cover the headings for the locked and unlocked
 * states, the feature list, the payment buttons, the activation-code entry and the activation
 * details.
 */
package com.lorlenor.app.ui.me

// 专业版页共用文案
internal object ProUi {
    const val TITLE = "专业版"
    const val HEADING_UNLOCKED = "已激活专业版"
    const val HEADING_LOCKED = "激活 LorleNor 专业版"
    const val INTRO = "专业版解锁报告、图表、分享模板与进阶编织工具，一次买断，本机永久可用。"

    const val FEATURES_SECTION = "专业版功能"
    /**
     * This is a val rather than a const because a List cannot be a compile-time constant, and the
     * items appear in this order.
     */
    val FEATURES = listOf(
        "编织小结报告，并可分享到小红书",
        "毛线入库小结报告，并可分享到小红书",
        "编织图表生成：按针法描述生成棒针图表",
        "提花工具：图片转图表、绑定毛线、平针预览",
        "闲鱼出线长图与分享文案",
        "项目小红书分享卡片",
        "图解标注",
        "图解总结与库存智能配线",
        "项目细进度与百分比",
        "项目时间线",
        "身材尺寸与版型放松度",
        "自动调针助手",
    )

    const val PAY_SECTION = "应用内付款激活"
    const val PAY_HINT =
        "将打开付款页：向收款账号转账后确认，即可激活本机专业版。"
    const val BTN_WECHAT = "微信支付"
    const val BTN_ALIPAY = "支付宝"
    const val BTN_CONFIRM_PAID = "我已付款，确认激活"
    const val BTN_CANCEL_WAIT = "取消等待"
    const val BTN_BUSY = "处理中…"

    const val LICENSE_SECTION = "或使用激活码"
    const val LICENSE_LABEL = "激活码"
    /**
     * Placeholder that shows the expected shape of the code: a two-letter prefix followed by three
     * hyphen-separated groups of four characters.
     */
    const val LICENSE_HINT = "YW-XXXX-XXXX-XXXX"
    const val BTN_LICENSE = "使用激活码解锁"

    const val STATUS_ACTIVE = "当前设备已激活专业版"
    const val ACTIVATION_TITLE = "激活信息"
    /**
     * These labels end with a full-width colon so that the value can follow directly.
     */
    const val LABEL_TOKEN = "凭证："
    const val LABEL_PRODUCT = "产品 ID："
    const val LABEL_TIME = "激活时间："
    const val ACTIVATION_DEVICE = "已绑定设备：本机"
    const val ACTIVATION_MULTI_DEVICE = "可在产品主页查询激活码已绑定的设备列表。"
    const val BTN_VIEW_ACTIVATION = "查看激活信息"
    const val BTN_OK = "好的"
}
