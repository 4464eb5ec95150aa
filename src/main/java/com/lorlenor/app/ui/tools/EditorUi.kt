/*
 * Keeps the jacquard chart editor's Chinese labels, hints, dialog text and empty-state messages as
 * compile-time constants in one object, so screens refer to them by name instead of repeating the
 * literals. Nothing here is localized or built at runtime.
 */
package com.lorlenor.app.ui.tools

internal object EditorUi {
    const val ADD_LIB = "+基础库"
    const val ADD_LOCAL = "+本地"
    /**
     * Holds the same text as MOTIF_NAME_TITLE, but the two are separate constants, so editing one
     * leaves the other unchanged.
     */
    const val ADD_MOTIF = "加入花样库"
    const val ADJUST_REGION = "调整选区"
    const val BUSY = "处理中…"
    const val CAMERA = "拍照"
    const val CLOSE = "关闭"
    const val COLORS = "配色数"
    const val COLUMNS = "针数"
    const val CREATE_BLANK = "空白画布"
    const val DELETE = "删除"
    const val EDIT = "修改"
    const val EXPORT = "导出相册"
    const val FILL_ALL = "填满"
    const val GALLERY = "相册选图"
    const val GENERATE = "生成图表"
    /**
     * The numbering every 10 cells and row 1 at the bottom described here must match how the chart
     * grid is actually drawn.
     */
    const val HINT_ROWS = "列/行号每 10 格标注；底部为编织第 1 行；拖动可连续着色"
    const val HINT_STOCK = "平针预览使用调色板绑定的色卡材质"
    const val INTRO = "从图片生成提花图表，或建空白画布后手绘；为色号绑定毛线后可切换平针预览。"
    const val LIB_EMPTY = "未找到匹配线品"
    const val LIB_HINT = "输入关键词搜索基础库，展开后点色号"
    const val LIB_SEARCH = "搜索线品名/品牌"
    const val LOCAL_EMPTY = "本地库暂无毛线，请先在「毛线」栏录入"
    const val LOCAL_YARN = "本地毛线"
    /**
     * Same text as SECTION_CHART, kept as a separate constant for the mode switch.
     */
    const val MODE_CHART = "图表"
    const val MODE_STOCK = "平针"
    const val MOTIF_NAME_CANCEL = "取消"
    const val MOTIF_NAME_CONFIRM = "保存"
    const val MOTIF_NAME_LABEL = "花样名称"
    const val MOTIF_NAME_TITLE = "加入花样库"
    const val PALETTE = "调色板"
    const val PALETTE_EMPTY = "尚无色号：先生成图表，或从毛线库添加"
    const val PALETTE_HINT = "点色号着图；编辑可绑毛线材质"
    const val PICKER_TITLE = "选择毛线色号"
    const val RESIZE = "应用尺寸"
    const val ROWS = "行数"
    const val SECTION_CHART = "图表"
    const val SECTION_SETUP = "准备"
    const val TAB_LIB = "基础毛线库"
    const val TAB_LOCAL = "本地毛线"
    const val TITLE = "提花工具"
}
