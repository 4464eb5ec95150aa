/*
 * Holds the tool's display strings as compile-time String constants in one stateless object, read
 * by name such as ColorworkUiText.TITLE. The CROP_ prefixed values form a separate group after the
 * blank line. Every value is written as Unicode escapes, which the Kotlin compiler turns into the
 * actual characters, so the result does not depend on the source file's text encoding.
 */
package com.lorlenor.app.ui.tools

/**
 * 提花（图片转提花）页面的界面文案集合。
 */
object ColorworkUiText {
    const val TITLE = "\u56fe\u7247\u751f\u6210\u63d0\u82b1\u56fe\u8868"
    /**
     * INTRO is split across two literals joined with +, which const val accepts because both sides
     * are constant strings, so the join happens at compile time rather than at runtime.
     */
    const val INTRO =
        "\u9009\u62e9\u56fe\u7247\u540e\u5148\u6846\u9009\u751f\u6210\u533a\u57df\uff0c\u518d\u672c\u5730\u50cf\u7d20\u5316\u4e3a" +
            "\u63d0\u82b1\u683c\u5b50\uff1a\u8bbe\u5b9a\u9488\u6570\u00d7\u884c\u6570\u4e0e\u914d\u8272\u6570\uff0c\u65e0\u9700\u7f51\u7edc\u3002"
    const val CAMERA = "\u62cd\u7167"
    const val GALLERY = "\u76f8\u518c\u9009\u56fe"
    const val EXPORT = "\u5bfc\u51fa\u5230\u76f8\u518c"
    const val ROWS = "\u884c\u6570"
    const val COLUMNS = "\u9488\u6570"
    const val COLORS = "\u914d\u8272\u6570"
    const val REGENERATE = "\u91cd\u65b0\u751f\u6210"
    const val ADD_MOTIF = "\u52a0\u5165\u82b1\u6837\u5e93"
    const val BUSY = "\u5904\u7406\u4e2d\u2026"
    const val EMPTY = "\u6682\u65e0\u56fe\u8868"
    const val PALETTE = "\u914d\u8272"
    /**
     * PALETTE_HINT is built the same way as INTRO: two constant literals joined at compile time.
     */
    const val PALETTE_HINT =
        "\u70b9\u8272\u5757\u9009\u4e2d\uff0c\u518d\u70b9\u300c\u5220\u9664\u9009\u4e2d\u8272\u300d\uff1a" +
            "\u8be5\u8272\u683c\u5b50\u4f1a\u6362\u6210\u5269\u4f59\u914d\u8272\u4e2d\u6700\u76f8\u8fd1\u7684\u4e00\u8272"
    const val REMOVE_COLOR = "\u5220\u9664\u9009\u4e2d\u8272"
    const val HINT_ROWS =
        "\u53f3\u4fa7\u884c\u53f7\uff1a\u5e95\u90e8\u4e3a\u7f16\u7ec7\u7b2c 1 \u884c\uff08\u4e0e\u539f\u56fe\u65b9\u5411\u4e00\u81f4\u663e\u793a\uff09"

    const val CROP_TITLE = "\u6846\u9009\u63d0\u82b1\u751f\u6210\u533a\u57df"
    /**
     * CROP_HINT also joins two constant literals with +.
     */
    const val CROP_HINT =
        "\u62d6\u52a8\u56db\u89d2\u6216\u8fb9\u4e2d\u70b9\u8c03\u6574\u8303\u56f4\uff0c\u62d6\u9009\u533a\u5185\u90e8\u53ef" +
            "\u5e73\u79fb\uff1b\u53ef\u70b9\u300c\u6574\u56fe\u300d"
    const val CROP_CONFIRM = "\u7528\u6b64\u533a\u57df\u751f\u6210"
    const val CROP_FULL = "\u6574\u56fe"
    const val CROP_CANCEL = "\u53d6\u6d88"
    const val ADJUST_REGION = "\u8c03\u6574\u751f\u6210\u533a\u57df"
}
