/*
 * Fixed Chinese display strings for the knitting-chart generator, covering the title, intro help,
 * sample and input labels, button captions, busy and empty messages, and the symbol legend.
 */
package com.lorlenor.app.ui.tools

object ChartUiText {
    const val TITLE = "编织图表生成"
    const val INTRO =
        "按针法描述生成棒针图表。支持圈织「圈1：重复(ktbl,ptbl)到底」、* yo, k2tog * 4 循环。" +
            "「到底」若未写起针针数，仅展示 1 个循环单元；可在描述顶部加「起针: 80」铺满整圈。" +
            "「织到 5cm」等长度条件不会脑补行数，仅写入备注。"
    const val SAMPLE_SEED = "示例·种子针"
    const val SAMPLE_RIB = "示例·罗纹"
    const val SAMPLE_LACE = "示例·镂空"
    const val DSL_LABEL = "针法描述"
    const val FREE_LABEL = "图解说明原文"
    const val AI_HINT = "或粘贴图解文字（支持圈织/到底/织到某长度），智能生成后再到上方微调"
    const val AI_BUTTON = "智能生成"
    const val ADD_MOTIF = "加入花样库"
    const val EXPORT = "导出到相册"
    const val EMPTY_CHART = "没有可显示的图表"
    const val BUSY = "处理中…"
    const val LEGEND_TITLE = "符号说明"
    /**
     * The escaped "\\" shows as a single backslash symbol in the legend.
     */
    const val LEGEND_BODY =
        "空格=下针 · 点=上针 · ○=空加针 · /=两针并一 · \\=滑滑并 · ∧=挑加针 · —=滑针 · 灰格=无针 · 斜线组=绞花"
}
