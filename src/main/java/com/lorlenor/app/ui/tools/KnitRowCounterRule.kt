/*
 * Turns user input into a KnitIncDecParseResult holding a KnitIncDecRule. The input can be three
 * separate form fields plus an increase flag, or one compact notation string. Both paths return
 * Err for non-numeric values or values below 1, and both store a decrease as a negative
 * stitchDelta.
 */
package com.lorlenor.app.ui.tools

/**
 * The groups are rows, operator, stitches and times. The operator is a plus form or 加, or a minus
 * form or 减. Unit words and one separator before the times are optional, so "2-1-4" gives rows 2,
 * operator "-", stitches 1 and times 4.
 */
private val CompactPattern = Regex(
    """^\s*(\d+)\s*(?:行)?\s*([＋+加]|[－\-−减])\s*(\d+)\s*(?:针|目)?\s*[-–—x×*✕共]?\s*(\d+)\s*(?:次|回)?\s*$"""
)

/** 从表单输入构建规则 */
fun buildKnitIncDecRule(
    everyRowsText: String,
    stitchText: String,
    timesText: String,
    increase: Boolean
): KnitIncDecParseResult {
    // Parse failures are checked before range checks, so a blank field reports the "please fill
    // in" message.
    val everyRows = everyRowsText.trim().toIntOrNull()
        ?: return KnitIncDecParseResult.Err("请填写行数")
    val stitches = stitchText.trim().toIntOrNull()
        ?: return KnitIncDecParseResult.Err("请填写针数")
    val times = timesText.trim().toIntOrNull()
        ?: return KnitIncDecParseResult.Err("请填写次数")
    if (everyRows < 1) return KnitIncDecParseResult.Err("行数至少为 1")
    if (stitches < 1) return KnitIncDecParseResult.Err("针数至少为 1")
    if (times < 1) return KnitIncDecParseResult.Err("次数至少为 1")
    // The sign carries the direction, e.g. a decrease of 3 is stored as -3.
    val delta = if (increase) stitches else -stitches
    return KnitIncDecParseResult.Ok(
        KnitIncDecRule(everyRows = everyRows, stitchDelta = delta, times = times)
    )
}

/** 解析紧凑输入：2+1-4、2-1-4 */
fun parseKnitIncDecNotation(raw: String): KnitIncDecParseResult {
    val text = raw.trim()
    if (text.isEmpty()) return KnitIncDecParseResult.Err("请输入加减针表示法")

    val m = CompactPattern.matchEntire(text)
        ?: return KnitIncDecParseResult.Err("格式应为：行-+(-)针-次，如 2+1-4 或 2-1-4")

    // The regex guarantees digits here, so toIntOrNull fails only when the number overflows Int.
    val everyRows = m.groupValues[1].toIntOrNull() ?: return KnitIncDecParseResult.Err("行数无效")
    val op = m.groupValues[2]
    val stitches = m.groupValues[3].toIntOrNull() ?: return KnitIncDecParseResult.Err("针数无效")
    val times = m.groupValues[4].toIntOrNull() ?: return KnitIncDecParseResult.Err("次数无效")

    if (everyRows < 1) return KnitIncDecParseResult.Err("行数至少为 1")
    if (stitches < 1) return KnitIncDecParseResult.Err("针数至少为 1")
    if (times < 1) return KnitIncDecParseResult.Err("次数至少为 1")

    // Any operator that is not a plus form matches a minus form or 减, so it means decrease;
    // "2+1-4" gives stitchDelta +1 every 2 rows, 4 times.
    val increase = op == "+" || op == "＋" || op == "加"
    val delta = if (increase) stitches else -stitches
    return KnitIncDecParseResult.Ok(KnitIncDecRule(everyRows = everyRows, stitchDelta = delta, times = times))
}
