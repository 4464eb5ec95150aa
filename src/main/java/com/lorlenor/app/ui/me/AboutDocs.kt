/*
 * Holds the offline text documents shown on the About screen, and maps a document id to a pair of
 * title and body text.
 */
package com.lorlenor.app.ui.me

// 关于页内置的离线文档
internal object AboutDocs {
    /**
     * Each body is a raw string passed through trimIndent, which drops the leading and trailing
     * blank lines around the text.
     */
    private val PRIVACY = """
我们重视您的隐私。

1. 毛线、图解、项目等主要数据默认保存在本机。
2. AI 解析等功能可能将必要文本发送至线外服务器以完成请求，不用于其他用途。
3. 我们不会向第三方出售您的个人编织数据。
4. 您可通过「建议与反馈」联系我们查询隐私相关问题。
""".trimIndent()

    private val TERMS = """
欢迎使用 LorleNor（线外）。

1. 本应用主要用于个人编织管理（毛线、图解、项目）。
2. 您应当合法使用本服务，不得用于侵权或违法用途。
3. 专业版功能可能需要购买或激活；购买规则以应用商店为准。
4. 我们可能随时更新本协议，继续使用视为接受更新后的条款。
""".trimIndent()

    private val FAQ = """
Q：数据会丢吗？
A：数据主要存在本机。请定期使用「备份与还原」导出 ZIP。

Q：专业版怎么激活？
A：在「专业版」页面购买或恢复购买。

Q：图解 OCR / AI 需要 Key 吗？
A：通过线外服务器代理，无需在 App 内填写 API Key。
""".trimIndent()

    private val CHANGELOG = """
版本 1.0

· 毛线库、图解、项目与工具栏基础能力
· 基础毛线库、针法大全、图表/提花与花样库
· 编织/入库小结与小红书分享
· 资料库 ZIP 备份与还原
· 图解书签、毛线使用报告
""".trimIndent()

    /**
     * Returns a pair of title and body. An unknown or empty id, such as "x", falls to the else
     * branch and returns the About title with a not-found message, so the result is never null.
     */
    fun content(docId: String): Pair<String, String> =
        when (docId) {
            "privacy" -> "隐私政策" to PRIVACY
            "terms" -> "用户协议" to TERMS
            "faq" -> "常见问题解答" to FAQ
            "changelog" -> "更新日志" to CHANGELOG
            else -> "关于" to "未找到文档"
        }
}
