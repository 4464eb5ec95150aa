/*
 * Stores owned needles as a JSON array in needle_inventory.json under the patterns directory, with
 * no copy held in memory. Every read goes through list(), and upsert, delete and add rebuild the
 * full list from it and write the whole file back. toJson writes fields in a fixed order that
 * parse matches with one regular expression.
 */
package com.lorlenor.shared.domain.model

import com.lorlenor.shared.platform.AppFileStore
import com.lorlenor.shared.platform.randomUuid

/**
 * 针具库存仓库（JSON 持久化到 patternsDir 下的 needle_inventory.json）。
 */
class NeedleInventoryStore(private val fileStore: AppFileStore) {
    private fun file() = "${fileStore.patternsDir()}/needle_inventory.json"

    /**
     * Sorted by mm, then by kind name, so Circular comes before Straight at the same size.
     */
    fun list(): List<OwnedNeedle> = parse(fileStore.readTextFile(file())).sortedWith(
        compareBy({ it.mm }, { it.kind.name })
    )

    fun upsert(item: OwnedNeedle) {
        // Dropping any entry with the same id first makes this both an insert and a replace.
        val kept = list().filterNot { it.id == item.id }
        fileStore.writeTextFile(file(), toJson(kept + item))
    }

    fun delete(id: String) {
        fileStore.writeTextFile(file(), toJson(list().filterNot { it.id == id }))
    }

    /** 入库：新建条目（数量至少为 1）并保存，返回该条目。 */
    fun add(mm: Double, kind: NeedleKind, lengthCm: Double? = null, note: String = "", quantity: Int = 1): OwnedNeedle {
        // A quantity of 0 or below is stored as 1, e.g. quantity = -2 gives 1.
        val item = OwnedNeedle("needle-${randomUuid()}", mm, kind, lengthCm, note.trim(), quantity.coerceAtLeast(1))
        upsert(item)
        return item
    }

    /** 按毫米汇总：(mm, 环形总数, 直针总数)，按 mm 升序。 */
    fun summaryByMm(): List<Triple<Double, Int, Int>> =
        list().groupBy { it.mm }.toSortedMap().map { (mm, group) ->
            Triple(mm, group.filter { it.kind == NeedleKind.Circular }.sumOf { it.quantity },
                group.filter { it.kind == NeedleKind.Straight }.sumOf { it.quantity })
        }

    private fun escape(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
    private fun unescape(s: String) = s.replace("\\\"", "\"").replace("\\\\", "\\")

    private fun toJson(items: List<OwnedNeedle>): String =
        items.joinToString(",", prefix = "[", postfix = "]") { n ->
            "{\"id\":\"${escape(n.id)}\",\"mm\":${n.mm},\"kind\":\"${n.kind.name}\",\"lengthCm\":${n.lengthCm ?: "null"},\"note\":\"${escape(n.note)}\",\"quantity\":${n.quantity}}"
        }

    private fun parse(json: String?): List<OwnedNeedle> {
        if (json.isNullOrBlank()) return emptyList()
        // Keys must appear in the order toJson writes them; text that does not match this pattern
        // is skipped rather than raising an error.
        val entry = Regex("\\{\"id\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*\"mm\"\\s*:\\s*([0-9.]+)\\s*," +
                "\\s*\"kind\"\\s*:\\s*\"(Circular|Straight)\"\\s*,\\s*\"lengthCm\"\\s*:\\s*(null|[0-9.]+)\\s*," +
                "\\s*\"note\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*\"quantity\"\\s*:\\s*(\\d+)\\}")
        // Unparsable numbers fall back to mm 0.0 and quantity 1.
        return entry.findAll(json).map { m ->
            OwnedNeedle(
                id = unescape(m.groupValues[1]),
                mm = m.groupValues[2].toDoubleOrNull() ?: 0.0,
                kind = NeedleKind.valueOf(m.groupValues[3]),
                lengthCm = m.groupValues[4].toDoubleOrNull(),
                note = unescape(m.groupValues[5]),
                quantity = m.groupValues[6].toIntOrNull() ?: 1,
            )
        }.toList()
    }
}
