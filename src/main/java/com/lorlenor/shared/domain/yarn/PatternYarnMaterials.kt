/*
 * Picks one primary fiber name for a pattern from its parsed yarn requirements and answers
 * material queries against it. primaryYarnMaterial gathers the trimmed, nonblank texts and tries
 * four sources in turn: summed fiber percentages, known fiber names in the joined text, normalized
 * fiber keywords, then the first plausible token of each text. The two other public functions only
 * wrap its result, so each call parses the requirements again.
 */
package com.lorlenor.shared.domain.yarn

import com.lorlenor.shared.domain.model.FiberTypes
import com.lorlenor.shared.domain.model.ParsedYarnInfo
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.service.YarnRequirementsParser

/** Derives the primary yarn material from the pattern's stored yarn requirements. */
fun Pattern.primaryYarnMaterial(): String? {
    val req = YarnRequirementsParser.parse(yarnRequirementsJson)
    val texts = buildList {
        addAll(req.fiberKeywords)
        add(req.text)
        req.yarns.forEach { line ->
            add(line.name)
            add(line.quantity)
            val parsed = ParsedYarnInfo.fromLineRequirement(line, 0)
            add(parsed.fiber)
            add(parsed.brand)
        }
    }.map { it.trim() }.filter { it.isNotBlank() }
    if (texts.isEmpty()) return null

    // Percentages are summed per normalized fiber across all texts, so a fiber listed at 60 in one
    // text and 40 in another scores 100.
    val scores = mutableMapOf<String, Double>()
    texts.forEach { text ->
        parseFiberPercents(text).forEach { (fiber, pct) ->
            scores[fiber] = (scores[fiber] ?: 0.0) + pct
        }
    }
    if (scores.isNotEmpty()) {
        // mutableMapOf keeps insertion order and maxByOrNull returns the first maximum, so on a
        // tie the fiber scored first wins.
        return scores.maxByOrNull { it.value }?.key
    }

    // Joining the texts lets a fiber name in any of them match in a single search.
    val haystack = texts.joinToString("\n")
    hitKnownFiber(haystack)?.let { return it }

    req.fiberKeywords.firstNotNullOfOrNull { normalizeFiberType(it) }?.let { return it }

    texts.forEach { text ->
        val token = text.split("", "", "", ",", "", "/", "", " ")
            .map { it.trim() }
            .firstOrNull { it.length >= 2 && !it.contains('%') && it.any { ch -> ch.isLetter() || ch.code > 127 } }
        // Only the first qualifying token of each text is tried, and the first text whose token
        // normalizes supplies the result.
        if (token != null) normalizeFiberType(token)?.let { return it }
    }
    return null
}

fun Pattern.yarnMaterialLabels(): List<String> = listOfNotNull(primaryYarnMaterial())

fun Pattern.hasYarnMaterial(material: String): Boolean {
    val needle = material.trim()
    // A blank filter matches every pattern, even one with no material.
    if (needle.isEmpty()) return true
    val primary = primaryYarnMaterial() ?: return false
    // The match is case-insensitive and works in either direction, so a needle that is part of the
    // primary name, or contains it, passes.
    return primary.equals(needle, ignoreCase = true) ||
        primary.contains(needle, ignoreCase = true) ||
        needle.contains(primary, ignoreCase = true)
}

/** Collects fiber/percentage pairs found in the text. */
private fun parseFiberPercents(text: String): List<Pair<String, Double>> {
    val results = mutableListOf<Pair<String, Double>>()
    // The first pass reads the fiber from group 1 and the percent from group 2. It skips matches
    // whose fiber doesn't normalize or whose percent isn't a number.
    Regex("").findAll(text).forEach { m ->
        val fiber = normalizeFiberType(m.groupValues[1].trim(*charArrayOf())) ?: return@forEach
        val pct = m.groupValues[2].toDoubleOrNull() ?: return@forEach
        results.add(fiber to pct)
    }
    Regex("").findAll(text).forEach { m ->
        val pct = m.groupValues[1].toDoubleOrNull() ?: return@forEach
        val fiber = normalizeFiberType(m.groupValues[2].trim(*charArrayOf())) ?: return@forEach
        // The reversed-order pass adds a fiber only if the list lacks it, so a value from the
        // first pass is kept.
        if (results.none { it.first == fiber }) results.add(fiber to pct)
    }
    return results
}

/**
 * Lookups sort entries by key length, longest first, so in "merino wool" the key merino (6
 * letters) is tried before wool (4).
 */
private val FIBER_ALIASES: Map<String, String> = mapOf(
    "merino" to "",
    "wool" to "",
    "" to "",
    "" to "",
    "cashmere" to "",
    "" to "",
    "alpaca" to "",
    "suri" to "",
    "cotton" to "",
    "silk" to "",
    "mulberry" to "",
    "linen" to "",
    "flax" to "",
    "nylon" to "",
    "polyamide" to "",
    "mohair" to "",
    "" to "",
    "camel" to "",
    "" to "",
    "raccoon" to "",
    "washi" to "",
    "paper" to "",
    "sequin" to "",
    "acrylic" to "",
    "" to "",
)

/**
 * The search is by substring only: aliases are checked against the lowercased text first, then
 * canonical type names, each longest first.
 */
private fun hitKnownFiber(haystack: String): String? {
    val lower = haystack.lowercase()
    FIBER_ALIASES.entries
        .sortedByDescending { it.key.length }
        .firstOrNull { lower.contains(it.key) }
        ?.let { return it.value }
    return FiberTypes.ALL.filter { it != "" }
        .sortedByDescending { it.length }
        .firstOrNull { haystack.contains(it, ignoreCase = true) }
}

/**
 * Tries aliases by equality or by containment in either direction, then canonical types the same
 * way, and last accepts the raw text itself if it looks like a name.
 */
private fun normalizeFiberType(raw: String): String? {
    val t = raw.trim().takeIf { it.isNotEmpty() } ?: return null
    val lower = t.lowercase()
    FIBER_ALIASES.entries
        .sortedByDescending { it.key.length }
        .firstOrNull { (alias, _) ->
            lower == alias || lower.contains(alias) || alias.contains(lower)
        }
        ?.let { return it.value }
    return FiberTypes.ALL.filter { it != "" }
        .sortedByDescending { it.length }
        .firstOrNull { type ->
            t.equals(type, ignoreCase = true) ||
                t.contains(type, ignoreCase = true) ||
                type.contains(t, ignoreCase = true)
        }
        ?.let { return it }
    // The fallback keeps the trimmed input when it is 2 to 16 characters long, has a letter or a
    // non-ASCII character, and doesn't start with CC in any case.
    return when {
        t.length in 2..16 && t.any { it.isLetter() || it.code > 127 } &&
            !t.equals("", ignoreCase = true) &&
            !t.startsWith("CC", ignoreCase = true) -> t
        else -> null
    }
}
