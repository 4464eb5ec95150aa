/*
 * Converts between yarn sequence numbers and the barcode strings that encode them, and hands out
 * new numbers. Every parser goes through the shared regex in sequenceOf, and every formatter
 * clamps to 1..MAX_SEQ. A persisted high-water mark in BarcodeSeqStore is read by allocateNext,
 * which then probes the repository with every equivalent spelling from lookupKeys. The mark is
 * advanced only upward, by allocateNext or noteAssigned.
 */
package com.lorlenor.app.platform

import java.io.IOException

/**
 * 条码：5 位序号，生成码为 `YARN-` + 5 位序号。
 * 扫码解析兼容 `yarn` + 6 位与不足位数，见 [sequenceOf]。
 */
object YarnBarcodeCodes {

    const val PREFIX = "yarn"
    const val DIGITS = 5
    const val LEGACY_DIGITS = 6
    const val LABEL_PREFIX = "YARN-"

    /** 序号上限（5 位：99999） */
    val MAX_SEQ: Int = "9".repeat(DIGITS).toInt()

    /**
     * Case-insensitive, so "YARN-00001" matches. Spaces and hyphens after the prefix are skipped,
     * and leading zeros are dropped before the captured digits. find also matches a code embedded
     * in a longer scan.
     */
    private val generatedRegex = Regex(
        "$PREFIX[\\s\\-]*0*(\\d+)",
        RegexOption.IGNORE_CASE
    )

    /** 生产用条码/二维码（与标签展示格式相同） */
    fun formatCode(seq: Int): String = formatLabel(seq)

    /** 标签展示：YARN-00001 */
    fun formatLabel(seq: Int): String {
        // Out-of-range input is clamped, not rejected: 0 gives "YARN-00001" and 100000 gives
        // "YARN-99999".
        val clamped = seq.coerceIn(1, MAX_SEQ)
        return LABEL_PREFIX + clamped.toString().padStart(DIGITS, '0')
    }

    /** yarn + 5 位 */
    fun formatYarnPrefixed(seq: Int): String {
        val clamped = seq.coerceIn(1, MAX_SEQ)
        return PREFIX + clamped.toString().padStart(DIGITS, '0')
    }

    /** 旧版 yarn + 6 位（仅用于兼容查库） */
    fun formatLegacyCode(seq: Int): String {
        val clamped = seq.coerceIn(1, MAX_SEQ)
        return PREFIX + clamped.toString().padStart(LEGACY_DIGITS, '0')
    }

    /** 自 app_code / 扫码串中提取序号（支持 yarn000001、YARN-000001、yarn 52） */
    fun sequenceOf(raw: String): Int? {
        val t = raw.trim()
        val m = generatedRegex.find(t) ?: return null
        val inline = m.groupValues[1].toIntOrNull()
        // "yarn 000052" yields 52. "yarn0" captures "0", which is outside the range, so it gives
        // null, as does a digit run too long for Int.
        return inline?.takeIf { it in 1..MAX_SEQ }
    }

    /** 提取序号；无 yarn 前缀时退回取串中全部数字 */
    @Throws(IOException::class)
    fun parseSequence(raw: String): Int? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        sequenceOf(t)?.let { return it }
        // 兼容纯数字
        val digits = t.filter { it.isDigit() }
        return digits.toIntOrNull()?.takeIf { it in 1..MAX_SEQ }
    }

    /** 自扫描结果中提取 app 生成码 */
    fun extractAppCode(raw: String): String? =
        sequenceOf(raw)?.let(::formatCode)

    fun normalizeScanned(raw: String): String = extractAppCode(raw) ?: raw.trim()

    fun isAppGenerated(raw: String): Boolean = extractAppCode(raw) != null

    /** 列表/标签展示：yarnXXXXX → YARN-XXXXX */
    fun displayLabel(raw: String): String {
        val n = sequenceOf(raw) ?: return raw.trim()
        return formatLabel(n)
    }

    /**
     * 查库时同时尝试的等价编码（扫码输入 ↔ DB 中 app_code 混用时）。
     */
    fun lookupKeys(raw: String): List<String> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList()
        val seq = sequenceOf(trimmed)
        return buildList {
            // The raw input comes first, and distinct drops spellings that repeat it.
            add(trimmed)
            if (seq != null) {
                add(formatCode(seq))
                add(formatYarnPrefixed(seq))
                add(formatLegacyCode(seq))
            }
        }.distinct()
    }

    suspend fun isSeqOccupied(yarnRepo: com.lorlenor.shared.domain.repository.YarnRepository, seq: Int): Boolean {
        val keys = lookupKeys(formatCode(seq))
        for (key in keys) {
            if (yarnRepo.findByBarcode(key) != null) return true
        }
        return false
    }

    /** 同步序号水位线（避免与已有条码重号） */
    fun noteAssigned(seq: Int) {
        val cur = BarcodeSeqStore.lastSequence()
        // The mark only rises, so an older sequence never rewinds it.
        if (seq > cur) BarcodeSeqStore.setLastSequence(seq.coerceAtMost(MAX_SEQ))
    }

    /** 从持久水位线之后分配下一个不重复条码 */
    suspend fun allocateNext(yarnRepo: com.lorlenor.shared.domain.repository.YarnRepository): String {
        var seq = BarcodeSeqStore.lastSequence()
        var guard = 0
        // Limits one call to 8,000 probes even if the range is not yet exhausted.
        while (guard < 8_000) {
            guard++
            seq++
            if (seq > MAX_SEQ) throw IllegalStateException("条码序号已用完（最多 $MAX_SEQ）")
            if (!isSeqOccupied(yarnRepo, seq)) {
                // Stores the mark before returning, so the next call starts after this sequence.
                BarcodeSeqStore.setLastSequence(seq)
                return formatCode(seq)
            }
        }
        throw IllegalStateException("无法分配新的条码编号")
    }
}
