/*
 * Handles @ mentions in free text: it builds insertable tokens, finds the partly typed mention
 * before the cursor, ranks candidates for a suggestion list, and locates finished mentions against
 * a list of targets. While the user types, findQuery returns the raw text after the last @, and
 * filter splits that text on a half- or full-width colon into a kind label and a needle. parse
 * runs two passes that share one claimed-character array, so typed tokens are taken first and no
 * two returned spans overlap. All matching is local and case-insensitive against each target's
 * keys().
 */
package com.lorlenor.shared.domain.mention

/**
 * @ 语法：解析 / 过滤 / 插入。
 *
 * 语法（人味的版本）：
 *   @这件毛衣织完告诉我      ← 知识库资料名直引
 *   @库存：艾尔法线 狂野之间  ← 空格 / 全角空格收尾
 *   @项目：「漂亮的衣服」     ← 含空格用「」或"" 包
 */
object MentionSyntax {

    /**
     * Group 1 is the label; exactly one of groups 2 (inside 「」), 3 (inside "") or 4 (an unquoted
     * run ending at whitespace or @) is non-empty.
     */
    private val typedRegex = Regex("@(库存|基础库|图解|项目|针法|毛线|纱线|纱厂|色卡|PDF|纸样)[:：](?:「([^」]+)」|\"([^\"]+)\"|([^\\s@]+))")
    /**
     * The tail is at most 40 characters, so a key longer than 39 characters can never match as a
     * bare mention.
     */
    private val bareRegex = Regex("@([^\\s@]{1,40})")

    /** 插入时的标准 token；含空白字符自动加「」 */
    fun insertToken(target: MentionTarget): String {
        val t = target.title.trim()
        val needQuote = t.any { it.isWhitespace() }
        val body = if (needQuote) "「$t」" else t
        // Always writes the ASCII colon, which typedRegex accepts alongside the full-width one; a
        // title "a b" becomes "@<label>:「a b」".
        return "@${target.kind.label}:$body"
    }

    /** 活跃 @ token（光标前最近一个 @ 起算到空格 / 全角空格 / 换行为止） */
    fun findQuery(text: String, cursor: Int): MentionQuery? {
        // cursor is an exclusive end index, so a cursor of 0 has no text before it.
        if (cursor <= 0 || cursor > text.length) return null
        val before = text.substring(0, cursor)
        val atPos = before.lastIndexOf('@')
        if (atPos < 0) return null
        // 电邮里的 @ 不触发：@ 前一格是英文字母或数字（汉字后的 @ 照常触发）
        if (atPos > 0 && before[atPos - 1].isEmailChar()) return null
        val raw = before.substring(atPos + 1)
        if (raw.contains('\n')) return null
        // 中文「」/ 英文"" 开了还没关 → 继续追问，不因空格打断
        val inBrackets = (raw.contains('「') && !raw.contains('」')) ||
            (raw.count { it == '"' } % 2 == 1)
        if (!inBrackets && (raw.contains(' ') || raw.contains('　'))) return null
        // raw excludes the @ itself; atPos marks where the token starts.
        return MentionQuery(atPos, raw)
    }

    /**
     * 本地过滤（无网络）。query 形如 "艾尔法线" 或 "库存：艾尔" 或 ""（弹出时看所有资料）。
     */
    fun filter(
        index: List<MentionTarget>,
        queryRaw: String,
        limit: Int = 8,
    ): List<MentionTarget> {
        val raw = queryRaw.trim()
        // An empty query lists everything, grouped by kind order and then by title.
        if (raw.isEmpty()) return index.sortedWith(compareBy({ it.kind.ordinal }, { it.title })).take(limit)

        val colon = raw.indexOfFirst { it == ':' || it == '：' }
        val (kind, needle) = if (colon >= 0) {
            val k = MentionKind.fromLabel(raw.substring(0, colon))
            // If the prefix is not a known label, k is null and the whole index is searched using
            // only the text after the colon.
            k to raw.substring(colon + 1).trim().trim('「', '」', '"')
        } else {
            // 没给 kind 前缀：默认把整段当作 needle
            val maybeKind = MentionKind.fromLabel(raw)
            // 当只有类型标签（"库存"）没内容时，列这一类全部
            if (maybeKind != null) maybeKind to "" else null to raw
        }

        val pool = if (kind != null) index.filter { it.kind == kind } else index
        // A bare label such as "库存" lists that kind alphabetically without scoring.
        if (needle.isEmpty()) return pool.sortedBy { it.title }.take(limit)
        // Targets that score zero are dropped; higher scores come first and ties are ordered by
        // title.
        return pool
            .map { it to score(it, needle) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<MentionTarget, Int>> { it.second }.thenBy { it.first.title })
            .take(limit)
            .map { it.first }
    }

    /** 解析全文里所有 @ token，识别成 MentionSpan（已对真实知识库解析）。 */
    fun parse(text: String, index: List<MentionTarget>): List<MentionSpan> {
        if (text.isEmpty() || index.isEmpty()) return emptyList()
        // One flag per character; a span is emitted only over unclaimed characters.
        val claimed = BooleanArray(text.length)
        val out = mutableListOf<MentionSpan>()

        // 1) 类型前缀 token @库存：xxx / @图解：xxx
        for (m in typedRegex.findAll(text)) {
            val range = m.range
            // @ 前紧跟英文字母或数字（如电邮）时跳过
            if (range.first > 0 && text[range.first - 1].isEmailChar()) continue
            val kind = MentionKind.fromLabel(m.groupValues[1]) ?: continue
            val name = m.groupValues[2].ifEmpty { m.groupValues[3] }.ifEmpty { m.groupValues[4] }
            // An unresolved typed token is left unclaimed, so the bare pass may still match part
            // of it.
            val matched = resolve(kind, name, index) ?: continue
            mark(claimed, range.first, range.last + 1)
            out += MentionSpan(range.first, range.last + 1, matched)
        }

        // 2) 裸 @名字 —— 在 index 的 key 里贪心匹配（最长的 key 优先）
        val knownKeys = buildKeyMap(index)
        for (m in bareRegex.findAll(text)) {
            val start = m.range.first
            val end = m.range.last + 1
            if (start > 0 && text[start - 1].isEmailChar()) continue // 电邮
            if ((start until end).any { claimed[it] }) continue

            val tail = m.groupValues[1]
            val hit = longestKeyMatch(tail, knownKeys) ?: continue
            val (key, target) = hit
            // 只吃 "@" + 匹配到的 key；tail 里其余字符留给普通文本
            val consumedEnd = start + 1 + key.length
            if ((start until consumedEnd).any { claimed[it] }) continue
            mark(claimed, start, consumedEnd)
            out += MentionSpan(start, consumedEnd, target)
        }

        // Typed spans are collected before bare ones, so the results are re-sorted into text
        // order.
        return out.sortedBy { it.start }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 内部
    // ──────────────────────────────────────────────────────────────────────────

    /** 电邮地址里 @ 前的字符：ASCII 字母或数字；汉字不算。 */
    private fun Char.isEmailChar(): Boolean = this < '\u0080' && isLetterOrDigit()

    private fun score(target: MentionTarget, needle: String): Int {
        val n = needle.trim()
        if (n.isEmpty()) return 1
        var best = 0
        // The when takes only the strongest tier for each key (exact 100, prefix 80, contains 50),
        // and the best over all keys wins.
        for (k in target.keys()) {
            when {
                k.equals(n, ignoreCase = true) -> best = maxOf(best, 100)
                k.startsWith(n, ignoreCase = true) -> best = maxOf(best, 80)
                k.contains(n, ignoreCase = true) -> best = maxOf(best, 50)
            }
        }
        return best
    }

    private fun resolve(kind: MentionKind, name: String, index: List<MentionTarget>): MentionTarget? {
        val n = name.trim()
        if (n.isEmpty()) return null
        val pool = index.filter { it.kind == kind }
        // 完全匹配任一 key
        pool.firstOrNull { t -> t.keys().any { it.equals(n, ignoreCase = true) } }?.let { return it }
        // 包含匹配且只有一个候选（避免歧义）
        val containing = pool.filter { t -> t.keys().any { it.contains(n, ignoreCase = true) } }
        // Several contains-matches count as ambiguous and give null, so the token is not claimed.
        return containing.singleOrNull()
    }

    /**
     * Longest keys come first, so the first prefix hit in longestKeyMatch is the longest matching
     * key.
     */
    private fun buildKeyMap(index: List<MentionTarget>): List<Pair<String, MentionTarget>> =
        index.flatMap { t -> t.keys().map { k -> k to t } }.sortedByDescending { it.first.length }

    private fun longestKeyMatch(
        tail: String,
        keys: List<Pair<String, MentionTarget>>,
    ): Pair<String, MentionTarget>? {
        for ((k, t) in keys) {
            // The boundary check counts CJK characters as letters, so with key "毛衣", the tail
            // "毛衣真好" is rejected while "毛衣，" matches.
            if (tail.startsWith(k, ignoreCase = true)) {
                // 要求 key 后一位是非字母数字（边界）或结尾
                if (tail.length == k.length || !tail[k.length].isLetterOrDigit()) {
                    return k to t
                }
            }
        }
        return null
    }

    private fun mark(used: BooleanArray, s: Int, e: Int) {
        // The end is clamped to the array size.
        for (i in s until minOf(e, used.size)) used[i] = true
    }
}
