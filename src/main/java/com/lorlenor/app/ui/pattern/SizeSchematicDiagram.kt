/*
 * Draws a flat garment schematic for one chosen size of a knitting pattern. Size entries are
 * grouped by normalized label, and the selected label's entries are sorted into schematic slots by
 * their measure names. Free-text knit context is keyword-matched into a silhouette and a set of
 * drawing hints. The composable holds the selected size as Compose state and remembers each
 * derived value, so picking a chip rebuilds the slot map while the silhouette and hints follow
 * only the knit context. A Canvas then hands off to a skirt, accessory or top drawer, which scales
 * centimetre values parsed from the entries into pixels and overlays dimension arrows labelled
 * with the raw measure and value text.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.shared.domain.model.PatternSizeEntry

/**
 * Emits nothing at all, not even the title, when there are no entries or no non-blank labels.
 * Labels are trimmed, uppercased, de-duplicated and ordered by sizeOrderIndex; labels outside the
 * known list all get index 50 and keep their first-seen order because sortedBy is stable.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SizeSchematicDiagram(
    sizes: List<PatternSizeEntry>,
    modifier: Modifier = Modifier,
    garmentStyle: String = "",
    knit: SchematicKnitContext = SchematicKnitContext(style = garmentStyle),
) {
    if (sizes.isEmpty()) return

    // garmentStyle fills in only when the passed context has a blank style; a non-blank knit.style
    // always wins.
    val knitCtx = remember(knit, garmentStyle) {
        if (knit.style.isBlank() && garmentStyle.isNotBlank()) {
            knit.copy(style = garmentStyle)
        } else {
            knit
        }
    }

    val labels = remember(sizes) {
        sizes.map { it.label.trim().uppercase() }
            .filter { it.isNotBlank() }
            .distinct()
            .sortedBy { sizeOrderIndex(it) }
    }
    // Checked after building labels because entries can exist whose labels are all blank.
    if (labels.isEmpty()) return

    // The state is keyed on labels, so a new label list starts again from its first label.
    var selected by remember(labels) {
        mutableStateOf(labels.first())
    }
    LaunchedEffect(labels) {
        if (selected !in labels) selected = labels.first()
    }

    // Matching uses the trimmed raw label without case, so an entry labelled " m " belongs to the
    // chip "M".
    val entriesForSize = remember(sizes, selected) {
        sizes.filter { it.label.trim().equals(selected, ignoreCase = true) }
    }
    // Keyed on the filtered entries, so the slot map is rebuilt only when the selected size or the
    // size list changes.
    val map = remember(entriesForSize) { mapSlots(entriesForSize) }
    // The silhouette reads only the style text, while the hints also read the stitch, structure
    // and gauge fields.
    val silhouette = remember(knitCtx.style) { classifySilhouette(knitCtx.style) }
    val hints = remember(knitCtx, silhouette) { inferKnitHints(knitCtx, silhouette) }
    val knitChips = remember(knitCtx, silhouette, hints) { knitHintChips(knitCtx, silhouette, hints) }

    // Theme colours are read during composition and passed into the draw calls; fill is a faint
    // tint of primary laid under the stroked outline.
    val stroke = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f)
    val accent = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val fill = MaterialTheme.colorScheme.primary.copy(alpha = 0.06f)
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = muted, fontSize = 11.sp)
    val valueStyle = TextStyle(color = accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("成衣尺寸示意图", style = MaterialTheme.typography.titleSmall)
        // When chips exist, the subtitle quotes at most the first three, joined with a middle dot.
        Text(
            if (knitChips.isNotEmpty()) {
                "按「${knitChips.take(3).joinToString(" · ")}」绘制平铺示意；标注为图解尺码，非裁片纸样。"
            } else {
                "工业平铺示意：比例随尺码变化，标注来自图解，非裁片纸样。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (knitChips.isNotEmpty()) {
            // These chips are disabled and their click does nothing; they only display the
            // inferred context.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                knitChips.forEach { chip ->
                    FilterChip(
                        selected = false,
                        onClick = {},
                        label = { Text(chip) },
                        enabled = false,
                    )
                }
            }
        }
        // Tapping a size chip writes selected, which recomputes entriesForSize and then map.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEach { size ->
                FilterChip(
                    selected = selected == size,
                    onClick = { selected = size },
                    label = { Text(size) },
                )
            }
        }

        // The canvas is drawn even when map is empty; the drawers then fall back to default
        // centimetre values.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            drawGarmentSchematic(map, silhouette, hints, stroke, fill, accent, textMeasurer, labelStyle, valueStyle)
        }

        if (map.isEmpty()) {
            Text(
                "当前尺码暂无可映射部位（胸围/衣长/袖长等）",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Joins style, stitch tags, structure notes and gauge text into one lowercased haystack and tests
 * substrings in it. Neck keywords are tried in the order turtle, boat, V, and a cardigan
 * silhouette falls back to V when none match. For example, notes containing "top-down raglan" on a
 * cardigan style give VNeck with raglan and topDown set.
 */
private fun inferKnitHints(ctx: SchematicKnitContext, silhouette: GarmentSilhouette): KnitDrawHints {
    val hay = listOf(
        ctx.style,
        ctx.stitchTags,
        ctx.structureNotes,
        ctx.gaugeText,
    ).joinToString("\n").lowercase()
    val neck = when {
        "高领" in hay || "堆堆领" in hay || "turtle" in hay -> NeckStyle.Turtle
        "船领" in hay || "一字领" in hay || "boat" in hay -> NeckStyle.Boat
        "v领" in hay || "v 领" in hay || "v-neck" in hay || "尖领" in hay -> NeckStyle.VNeck
        silhouette == GarmentSilhouette.Cardigan -> NeckStyle.VNeck
        else -> NeckStyle.Crew
    }
    // A single ribbing flag drives both hem and neck; cuff ribbing also needs the cuff keyword or
    // a pullover, short-sleeve or cardigan silhouette.
    val ribbing = "罗纹" in hay || "rib" in hay
    return KnitDrawHints(
        neck = neck,
        ribHem = ribbing || ("下摆" in hay && "罗纹" in hay),
        ribNeck = ribbing,
        ribCuff = ribbing && ("袖口" in hay || silhouette == GarmentSilhouette.Pullover || silhouette == GarmentSilhouette.ShortSleeve || silhouette == GarmentSilhouette.Cardigan),
        raglan = "插肩" in hay || "raglan" in hay,
        topDown = "从上往下" in hay || "从上向下" in hay || "top-down" in hay || "top down" in hay || "领口起针" in hay,
        inTheRound = "环形" in hay || "圆环" in hay || "in the round" in hay || "筒织" in hay || "无缝" in hay,
    )
}

/**
 * Builds display chips in a fixed order: style (or a silhouette name when style is blank),
 * knitting method, neck name unless crew, raglan, top-down, in-the-round, ribbing, then gauge. The
 * first chip is always added, so the result is never empty; duplicates are removed and the list is
 * capped at 8.
 */
private fun knitHintChips(
    ctx: SchematicKnitContext,
    silhouette: GarmentSilhouette,
    hints: KnitDrawHints,
): List<String> {
    val out = mutableListOf<String>()
    // This when has no else branch, so a new silhouette value must be given a name here before the
    // code compiles.
    val styleLabel = ctx.style.trim().ifBlank {
        when (silhouette) {
            GarmentSilhouette.Vest -> "背心"
            GarmentSilhouette.Cardigan -> "开衫"
            GarmentSilhouette.Accessory -> "配饰"
            GarmentSilhouette.Skirt -> "裙子"
            GarmentSilhouette.ShortSleeve -> "短袖"
            GarmentSilhouette.Pullover -> "套头"
        }
    }
    out.add(styleLabel)
    ctx.knittingMethod?.let { out.add(it.labelZh()) }
    when (hints.neck) {
        NeckStyle.VNeck -> out.add("V领")
        NeckStyle.Boat -> out.add("船领")
        NeckStyle.Turtle -> out.add("高领")
        NeckStyle.Crew -> Unit
    }
    if (hints.raglan) out.add("插肩")
    if (hints.topDown) out.add("从上往下")
    if (hints.inTheRound) out.add("环形")
    if (hints.ribHem || hints.ribNeck) out.add("罗纹")
    val gauge = ctx.gaugeText.trim()
    if (gauge.isNotBlank()) {
        // Only the first gauge line, trimmed and cut to 18 characters, becomes a chip.
        out.add(gauge.lineSequence().first().trim().take(18))
    }
    return out.distinct().take(8)
}

/**
 * The first match wins, so cardigan is checked before vest, and the sleeveless keyword counts as a
 * vest only when the short-sleeve keyword is absent. "Cotton tee" lowercases to contain "tee" and
 * yields ShortSleeve; unmatched text, including a blank style, yields Pullover.
 */
private fun classifySilhouette(style: String): GarmentSilhouette {
    val s = style.trim().lowercase()
    return when {
        "开衫" in s -> GarmentSilhouette.Cardigan
        "背心" in s || "马甲" in s || "tank" in s || "vest" in s || ("无袖" in s && "短袖" !in s) ->
            GarmentSilhouette.Vest
        "短袖" in s || "t恤" in s || "t-shirt" in s || "tee" in s -> GarmentSilhouette.ShortSleeve
        "裙" in s || "skirt" in s -> GarmentSilhouette.Skirt
        "围巾" in s || "披肩" in s || "袜" in s || "毯" in s || "配饰" in s -> GarmentSilhouette.Accessory
        else -> GarmentSilhouette.Pullover
    }
}

/**
 * Rejects armhole, sleeve-width, cuff and sleeve-cap keywords first so they are not taken as
 * sleeve length. Then it accepts the sleeve-length keyword, an exact "Sleeve" or "Sleeve Length",
 * any text holding both the sleeve and length characters, or English text holding both "sleeve"
 * and "length".
 */
private fun isSleeveLengthMeasure(m: String): Boolean {
    val t = m.trim()
    if (t.isBlank()) return false
    if ("袖笼" in t || "袖窿" in t || "夹圈" in t || "袖宽" in t || "袖肥" in t || "袖口" in t || "袖山" in t ||
        t.contains("armhole", ignoreCase = true)
    ) {
        return false
    }
    return "袖长" in t || t.equals("Sleeve", true) || t.equals("Sleeve Length", true) ||
        (t.contains("袖") && t.contains("长")) ||
        (t.contains("sleeve", true) && t.contains("length", true))
}

/**
 * Returns a LinkedHashMap in first-seen order holding (measure label, trimmed value) pairs.
 * Entries whose measure maps to no slot or whose value is blank are skipped, and a later entry for
 * a slot already filled is ignored.
 */
private fun mapSlots(entries: List<PatternSizeEntry>): Map<SchematicSlot, Pair<String, String>> {
    val out = linkedMapOf<SchematicSlot, Pair<String, String>>()
    entries.forEach { e ->
        val slot = classifyMeasure(e.measure) ?: return@forEach
        val v = e.value.trim()
        if (v.isBlank()) return@forEach
        if (slot !in out) out[slot] = e.measure.ifBlank { slot.defaultLabel() } to v
    }
    return out
}

/**
 * Label used for a slot whose source measure text is blank.
 */
private fun SchematicSlot.defaultLabel(): String = when (this) {
    SchematicSlot.Bust -> "胸围"
    SchematicSlot.Length -> "衣长"
    SchematicSlot.Sleeve -> "袖长"
    SchematicSlot.Shoulder -> "肩宽"
    SchematicSlot.Hem -> "下摆"
}

/**
 * Branch order settles overlaps: sleeve length first, then body length, shoulder, hem or hip,
 * bust, and waist last, which also maps to Hem. A measure naming both hem and bust becomes Hem
 * because that branch comes first; a body-length keyword never reaches Sleeve because it lacks the
 * sleeve character.
 */
private fun classifyMeasure(measure: String): SchematicSlot? {
    val m = measure.trim()
    if (m.isBlank()) return null
    return when {
        isSleeveLengthMeasure(m) -> SchematicSlot.Sleeve
        "衣长" in m || "身长" in m || m.equals("Length", true) -> SchematicSlot.Length
        "肩" in m || m.equals("Shoulder", true) -> SchematicSlot.Shoulder
        "下摆" in m || "臀" in m || m.equals("Hem", true) || m.equals("Hip", true) -> SchematicSlot.Hem
        "胸" in m || m.contains("bust", true) || m.contains("chest", true) -> SchematicSlot.Bust
        "腰" in m || m.equals("Waist", true) -> SchematicSlot.Hem
        else -> null
    }
}

/**
 * Returns the position in the fixed letter-size list, so "XL" is 5 and "2XL" is 7; any other
 * label, numeric sizes included, gets 50 and sorts after all of them.
 */
private fun sizeOrderIndex(label: String): Int {
    val order = listOf("XXS", "XS", "S", "M", "L", "XL", "XXL", "2XL", "3XL", "4XL")
    val u = label.uppercase()
    order.indexOf(u).takeIf { it >= 0 }?.let { return it }
    return 50
}

/** 取字符串中的第一个数字（厘米）。 */
private fun parseCm(value: String): Float? {
    // "96.5 cm" gives 96.5 and "40-42" gives 40, since only the first match is read; text without
    // digits gives null.
    val m = Regex("(\\d+(?:\\.\\d+)?)").find(value) ?: return null
    return m.groupValues[1].toFloatOrNull()
}

/** 平铺/胸宽/半胸类数值已是半宽，其余按整圈取一半。 */
private fun bustHalfWidthCm(measure: String, valueCm: Float): Float =
    if ("平铺" in measure || "胸宽" in measure || "半胸" in measure) valueCm else valueCm / 2f

/**
 * Vest, short-sleeve, pullover and cardigan all reach drawTopSchematic, which decides about
 * sleeves itself.
 */
private fun DrawScope.drawGarmentSchematic(
    map: Map<SchematicSlot, Pair<String, String>>,
    silhouette: GarmentSilhouette,
    hints: KnitDrawHints,
    stroke: Color,
    fill: Color,
    accent: Color,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    valueStyle: TextStyle,
) {
    when (silhouette) {
        GarmentSilhouette.Skirt -> drawSkirtSchematic(map, stroke, fill, accent, textMeasurer, valueStyle)
        GarmentSilhouette.Accessory -> drawAccessorySchematic(stroke, fill, textMeasurer, labelStyle)
        else -> drawTopSchematic(map, silhouette, hints, stroke, fill, accent, textMeasurer, valueStyle)
    }
}

/**
 * Ignores every measurement and draws a centred rounded rectangle 65% of canvas width by 22% of
 * height, fill first and then a stroke on top.
 */
private fun DrawScope.drawAccessorySchematic(
    stroke: Color,
    fill: Color,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
) {
    val cx = size.width * 0.5f
    val cy = size.height * 0.5f
    val w = size.width * 0.65f
    val h = size.height * 0.22f
    drawRoundRect(fill, Offset(cx - w / 2f, cy - h / 2f), Size(w, h), CornerRadius(12f, 12f))
    drawRoundRect(
        stroke,
        Offset(cx - w / 2f, cy - h / 2f),
        Size(w, h),
        CornerRadius(12f, 12f),
        style = Stroke(2.5f),
    )
}

/**
 * Reads the Hem slot as the waist width, halved unless its measure already names a flat half
 * width, with defaults of 34 cm waist and 50 cm length.
 */
private fun DrawScope.drawSkirtSchematic(
    map: Map<SchematicSlot, Pair<String, String>>,
    stroke: Color,
    fill: Color,
    accent: Color,
    textMeasurer: TextMeasurer,
    valueStyle: TextStyle,
) {
    val cx = size.width * 0.5f
    val waistCm = map[SchematicSlot.Hem]?.let { (m, v) ->
        parseCm(v)?.let { bustHalfWidthCm(m, it) }
    } ?: 34f
    val lengthCm = map[SchematicSlot.Length]?.let { parseCm(it.second) } ?: 50f
    // One scale fits the waist half into 35% of the width and the length into 70% of the height.
    // On a 400 by 300 px canvas with the defaults: min(140/34 ≈ 4.12, 210/50 = 4.2) ≈ 4.12 px per
    // cm.
    val scale = minOf(size.width * 0.35f / waistCm, size.height * 0.7f / lengthCm)
    val waistHalf = waistCm * scale
    // The hem is always 1.35 times the waist, giving a trapezoid whatever hem was measured.
    val hemHalf = waistHalf * 1.35f
    val bodyLen = lengthCm * scale
    val topY = size.height * 0.12f
    val path = Path().apply {
        moveTo(cx - waistHalf, topY)
        lineTo(cx + waistHalf, topY)
        lineTo(cx + hemHalf, topY + bodyLen)
        lineTo(cx - hemHalf, topY + bodyLen)
        close()
    }
    drawPath(path, fill)
    drawPath(path, stroke, style = Stroke(2.5f, cap = StrokeCap.Round))
    map[SchematicSlot.Length]?.let { (m, v) ->
        annotateVertical(accent, textMeasurer, valueStyle, cx + hemHalf + 20f, topY, topY + bodyLen, m, v)
    }
}

/**
 * Turns slot values into centimetre sizes with defaults and clamps, then picks one scale that fits
 * both axes. A single closed outline is traced from the left neck point over the right shoulder
 * and sleeve, down the right side to the hem, and back up the left side and sleeve. Centre line,
 * bust guide, raglan seams, rib bands and then the dimension annotations are drawn on top, in that
 * order.
 */
private fun DrawScope.drawTopSchematic(
    map: Map<SchematicSlot, Pair<String, String>>,
    silhouette: GarmentSilhouette,
    hints: KnitDrawHints,
    stroke: Color,
    fill: Color,
    accent: Color,
    textMeasurer: TextMeasurer,
    valueStyle: TextStyle,
) {
    val w = size.width
    val h = size.height
    val cx = w * 0.5f

    val bustCm = map[SchematicSlot.Bust]?.let { (m, v) -> parseCm(v)?.let { bustHalfWidthCm(m, it) } }
    val lengthCm = map[SchematicSlot.Length]?.let { parseCm(it.second) }
    val sleeveCm = map[SchematicSlot.Sleeve]?.let { parseCm(it.second) }
    val shoulderCm = map[SchematicSlot.Shoulder]?.let { parseCm(it.second) }
    // Bust and hem go through bustHalfWidthCm. Length, sleeve and shoulder values are used
    // exactly as printed.
    val hemCm = map[SchematicSlot.Hem]?.let { (m, v) -> parseCm(v)?.let { bustHalfWidthCm(m, it) } }

    // Among tops only a vest lacks sleeves; the else covers skirt and accessory, which the
    // dispatcher sends elsewhere.
    val hasSleeves = when (silhouette) {
        GarmentSilhouette.Vest -> false
        GarmentSilhouette.ShortSleeve -> true
        GarmentSilhouette.Pullover, GarmentSilhouette.Cardigan -> true
        else -> false
    }
    // Apart from the ShortSleeve silhouette, a sleeve at most 42% of the body length counts as
    // short; a 58 cm length puts the cut at 24.36 cm. A missing sleeve uses 99 so it never counts
    // as short, and a missing length uses 58.
    val shortSleeve = silhouette == GarmentSilhouette.ShortSleeve ||
        (hasSleeves && (sleeveCm ?: 99f) <= (lengthCm ?: 58f) * 0.42f)

    // Half chest falls back to shoulder, then hem, then 28 cm, clamped to 18–55 cm. Shoulder and
    // hem are then held to ratios of it: a 60 cm bust (halved to 30) allows shoulder 26.4–36 cm,
    // defaulting to 31.5, and hem 22.5–34.5 cm, defaulting to 29.4.
    val halfChestCm = (bustCm ?: shoulderCm ?: hemCm ?: 28f).coerceIn(18f, 55f)
    val bodyLengthCm = (lengthCm ?: 58f).coerceIn(32f, 100f)
    val shoulderWidthCm = (shoulderCm ?: halfChestCm * 1.05f).coerceIn(halfChestCm * 0.88f, halfChestCm * 1.2f)
    val hemWidthCm = (hemCm ?: halfChestCm * 0.98f).coerceIn(halfChestCm * 0.75f, halfChestCm * 1.15f)
    // A measured sleeve length is used without clamping; otherwise the sleeve is 20% or 55% of the
    // body length.
    val sleeveLengthCm = when {
        !hasSleeves -> 0f
        sleeveCm != null -> sleeveCm
        shortSleeve -> bodyLengthCm * 0.2f
        else -> bodyLengthCm * 0.55f
    }

    // One scale serves both axes so proportions hold; the width budget covers shoulder plus 85% of
    // sleeve on each side. With a 60 cm bust alone on 400 by 300 px: garment half ≈ 31.5 + 27.1 =
    // 58.6 cm, width fit 312/117.2 ≈ 2.66, height fit 234/58 ≈ 4.03, so width sets the scale.
    val maxHalfX = w * 0.78f
    val maxBodyHeight = h * 0.78f
    val garmentHalfCm = shoulderWidthCm + if (hasSleeves) sleeveLengthCm * 0.85f else 0f
    val scale = minOf(
        maxHalfX / (garmentHalfCm * 2f),
        maxBodyHeight / bodyLengthCm,
    )
    val bodyHalf = halfChestCm * scale
    val bodyLen = bodyLengthCm * scale
    val shoulderHalf = shoulderWidthCm * scale
    val hemHalf = hemWidthCm * scale
    val sleeveLen = sleeveLengthCm * scale

    // A turtle neck moves the body down by 4% of its length to leave room for the collar drawn
    // 5.5% above topY.
    val topY = h * 0.1f + if (hints.neck == NeckStyle.Turtle) bodyLen * 0.04f else 0f
    // Neck width scales with the shoulder and depth with the body length; a crew neck on a
    // cardigan still gets the deeper 10% drop.
    val neckHalf = when (hints.neck) {
        NeckStyle.VNeck -> shoulderHalf * 0.3f
        NeckStyle.Boat -> shoulderHalf * 0.48f
        NeckStyle.Turtle -> shoulderHalf * 0.28f
        NeckStyle.Crew -> shoulderHalf * 0.34f
    }
    val neckDepth = when (hints.neck) {
        NeckStyle.VNeck -> bodyLen * 0.14f
        NeckStyle.Boat -> bodyLen * 0.04f
        NeckStyle.Turtle -> bodyLen * 0.045f
        NeckStyle.Crew -> if (silhouette == GarmentSilhouette.Cardigan) bodyLen * 0.1f else bodyLen * 0.072f
    }
    val shoulderDrop = if (hints.raglan) bodyLen * 0.04f else bodyLen * 0.028f
    // The underarm depth below topY is checked in branch order, so a raglan vest uses the vest
    // depth of 26%.
    val armPitSide = topY + when {
        silhouette == GarmentSilhouette.Vest -> bodyLen * 0.26f
        hints.raglan -> bodyLen * 0.22f
        shortSleeve -> bodyLen * 0.2f
        else -> bodyLen * 0.18f
    }
    val bustY = topY + bodyLen * 0.30f
    val waistY = topY + bodyLen * 0.55f
    val hemY = topY + bodyLen
    // The waist is pulled in to 90% of half chest, or 94% when knit in the round.
    val waistHalf = bodyHalf * if (hints.inTheRound) 0.94f else 0.90f
    val sleeveHalfWidth = bodyHalf * if (shortSleeve) 0.34f else 0.26f
    val ribH = bodyLen * 0.08f
    val neckBottomY = topY + neckDepth
    val rightShoulder = Offset(cx + shoulderHalf, topY + shoulderDrop)
    val leftShoulder = Offset(cx - shoulderHalf, topY + shoulderDrop)
    // Each cuff sits 92% of the sleeve length out from its shoulder and drops by sleeveWing, so
    // short sleeves slope down more steeply (38% against 28%).
    val sleeveWing = sleeveLen * if (shortSleeve) 0.38f else 0.28f
    val rightCuff = Offset(cx + shoulderHalf + sleeveLen * 0.92f, rightShoulder.y + sleeveWing)
    val leftCuff = Offset(cx - shoulderHalf - sleeveLen * 0.92f, leftShoulder.y + sleeveWing)

    // Each segment continues from the end point of the one before it, and the left side replays
    // the right side's controls in reverse, so close() only has to join back to the start.
    val path = Path().apply {
        // For a turtle neck the path starts at the collar's top left; the collar's left edge is
        // added just before close().
        if (hints.neck == NeckStyle.Turtle) {
            val rollTop = topY - bodyLen * 0.055f
            moveTo(cx - neckHalf * 0.82f, rollTop)
            lineTo(cx + neckHalf * 0.82f, rollTop)
            lineTo(cx + neckHalf, topY)
        } else {
            moveTo(cx - neckHalf, topY)
            appendNeckline(cx, neckHalf, topY, neckBottomY, hints.neck, silhouette == GarmentSilhouette.Cardigan)
        }
        lineTo(rightShoulder.x, rightShoulder.y)
        if (hasSleeves) {
            // Raglan sleeves return to the underarm through a control 55% of half chest from
            // centre, while set-in sleeves bend around a control point partway along the sleeve.
            if (hints.raglan) {
                quadraticTo(
                    rightShoulder.x + sleeveLen * 0.4f, rightShoulder.y + sleeveWing * 0.4f,
                    rightCuff.x, rightCuff.y - sleeveHalfWidth * 0.55f,
                )
                // The cuff edge runs across the sleeve width, slanted inward by 8% of the half
                // width.
                lineTo(rightCuff.x - sleeveHalfWidth * 0.08f, rightCuff.y + sleeveHalfWidth * 0.55f)
                quadraticTo(cx + bodyHalf * 0.55f, armPitSide, cx + bodyHalf * 0.96f, armPitSide)
            } else {
                quadraticTo(
                    rightShoulder.x + sleeveLen * 0.45f, rightShoulder.y + sleeveWing * 0.35f - sleeveHalfWidth * 0.15f,
                    rightCuff.x, rightCuff.y - sleeveHalfWidth * 0.55f,
                )
                lineTo(rightCuff.x - sleeveHalfWidth * 0.08f, rightCuff.y + sleeveHalfWidth * 0.55f)
                quadraticTo(rightShoulder.x + sleeveLen * 0.35f, armPitSide + sleeveHalfWidth * 0.35f, cx + bodyHalf * 0.96f, armPitSide)
            }
        } else {
            // Without sleeves, a cubic armhole runs from the shoulder point to the underarm at 96%
            // of half chest.
            cubicTo(
                rightShoulder.x + bodyHalf * 0.08f, topY + (armPitSide - topY) * 0.35f,
                cx + bodyHalf * 0.72f, armPitSide - bodyLen * 0.02f,
                cx + bodyHalf * 0.96f, armPitSide,
            )
        }
        // The side seam bulges to 101% of half chest midway between underarm and waist, passes the
        // waist control and ends at the hem corner.
        cubicTo(
            cx + bodyHalf * 1.01f, (armPitSide + waistY) / 2f,
            cx + waistHalf, waistY,
            cx + hemHalf, hemY,
        )
        lineTo(cx - hemHalf, hemY)
        cubicTo(
            cx - waistHalf, waistY,
            cx - bodyHalf * 1.01f, (armPitSide + waistY) / 2f,
            cx - bodyHalf * 0.96f, armPitSide,
        )
        if (hasSleeves) {
            if (hints.raglan) {
                quadraticTo(cx - bodyHalf * 0.55f, armPitSide, leftCuff.x + sleeveHalfWidth * 0.08f, leftCuff.y + sleeveHalfWidth * 0.55f)
                lineTo(leftCuff.x, leftCuff.y - sleeveHalfWidth * 0.55f)
                quadraticTo(
                    leftShoulder.x - sleeveLen * 0.4f, leftShoulder.y + sleeveWing * 0.4f,
                    leftShoulder.x, leftShoulder.y,
                )
            } else {
                quadraticTo(leftShoulder.x - sleeveLen * 0.35f, armPitSide + sleeveHalfWidth * 0.35f, leftCuff.x + sleeveHalfWidth * 0.08f, leftCuff.y + sleeveHalfWidth * 0.55f)
                lineTo(leftCuff.x, leftCuff.y - sleeveHalfWidth * 0.55f)
                quadraticTo(
                    leftShoulder.x - sleeveLen * 0.45f, leftShoulder.y + sleeveWing * 0.35f - sleeveHalfWidth * 0.15f,
                    leftShoulder.x, leftShoulder.y,
                )
            }
        } else {
            cubicTo(
                cx - bodyHalf * 0.72f, armPitSide - bodyLen * 0.02f,
                leftShoulder.x - bodyHalf * 0.08f, topY + (armPitSide - topY) * 0.35f,
                leftShoulder.x, leftShoulder.y,
            )
        }
        // Finishes the collar's left side so close() joins back to the top-left start point.
        if (hints.neck == NeckStyle.Turtle) {
            lineTo(cx - neckHalf, topY)
            lineTo(cx - neckHalf * 0.82f, topY - bodyLen * 0.055f)
        }
        close()
    }
    drawPath(path, fill)
    drawPath(path, stroke, style = Stroke(2.6f, cap = StrokeCap.Round, join = StrokeJoin.Round))

    // Non-cardigan tops get a faint dashed centre line; a cardigan gets a solid front-opening line
    // stopped 3% of the body length above the hem.
    if (silhouette != GarmentSilhouette.Cardigan) {
        drawLine(
            stroke.copy(alpha = 0.28f),
            Offset(cx, neckBottomY),
            Offset(cx, hemY - 2f),
            strokeWidth = 1.2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 5f), 0f),
        )
    } else {
        drawLine(stroke, Offset(cx, neckBottomY), Offset(cx, hemY - bodyLen * 0.03f), strokeWidth = 1.8f)
    }
    // A faint dashed guide across the body marks the bust height, 30% of the body length below
    // topY.
    drawLine(
        stroke.copy(alpha = 0.18f),
        Offset(cx - bodyHalf * 0.96f, bustY),
        Offset(cx + bodyHalf * 0.96f, bustY),
        strokeWidth = 1f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f),
    )

    // Raglan seams run from near the neck edge to just inside each underarm.
    if (hints.raglan) {
        val raglanColor = stroke.copy(alpha = 0.55f)
        drawLine(raglanColor, Offset(cx + neckHalf * 0.7f, topY + neckDepth * 0.2f), Offset(cx + bodyHalf * 0.92f, armPitSide), strokeWidth = 1.6f)
        drawLine(raglanColor, Offset(cx - neckHalf * 0.7f, topY + neckDepth * 0.2f), Offset(cx - bodyHalf * 0.92f, armPitSide), strokeWidth = 1.6f)
    }

    // Neck ribbing is skipped for turtle necks, whose collar is already drawn; cuff ribbing
    // appears only on the right cuff, as horizontal lines across its width.
    if (hints.ribHem) {
        drawRibBand(stroke.copy(alpha = 0.45f), cx - hemHalf * 0.92f, cx + hemHalf * 0.92f, hemY - ribH, hemY - 2f)
    }
    if (hints.ribNeck && hints.neck != NeckStyle.Turtle) {
        drawRibBand(stroke.copy(alpha = 0.4f), cx - neckHalf * 0.9f, cx + neckHalf * 0.9f, neckBottomY - ribH * 0.55f, neckBottomY - 1f)
    }
    if (hints.ribCuff && hasSleeves) {
        val cuffSpan = sleeveHalfWidth * 0.9f
        drawRibBand(stroke.copy(alpha = 0.4f), rightCuff.x - cuffSpan * 0.3f, rightCuff.x + cuffSpan * 0.15f, rightCuff.y - sleeveHalfWidth * 0.5f, rightCuff.y + sleeveHalfWidth * 0.5f, vertical = true)
    }

    // Every annotation places its text to the right; the shoulder arrow sits 10 px above topY and
    // the hem arrow 14 px below the hem.
    map[SchematicSlot.Bust]?.let { (m, v) ->
        annotateHorizontal(accent, textMeasurer, valueStyle, bustY, cx - bodyHalf, cx + bodyHalf, m, v, w, labelOnRight = true)
    }
    map[SchematicSlot.Shoulder]?.let { (m, v) ->
        annotateHorizontal(accent, textMeasurer, valueStyle, topY - 10f, leftShoulder.x, rightShoulder.x, m, v, w, labelOnRight = true)
    }
    map[SchematicSlot.Hem]?.let { (m, v) ->
        annotateHorizontal(accent, textMeasurer, valueStyle, hemY + 14f, cx - hemHalf, cx + hemHalf, m, v, w, labelOnRight = true)
    }
    // The length arrow sits 22 px left of the wider of shoulder and hem so it clears the outline.
    map[SchematicSlot.Length]?.let { (m, v) ->
        annotateVertical(accent, textMeasurer, valueStyle, cx - maxOf(shoulderHalf, hemHalf) - 22f, topY, hemY, m, v)
    }
    // A sleeve entry is annotated along the right sleeve only when the silhouette has sleeves.
    map[SchematicSlot.Sleeve]?.let { (m, v) ->
        if (hasSleeves) {
            val sleeveLabelY = (rightShoulder.y + rightCuff.y) / 2f
            annotateHorizontal(accent, textMeasurer, valueStyle, sleeveLabelY, rightShoulder.x, rightCuff.x, m, v, w, labelOnRight = true)
        }
    }
}

/**
 * Suggests ribbing with lines every 4.5 px: vertical strokes stepping from left to right by
 * default, or horizontal strokes stepping from top to bottom when vertical is true. The last
 * stroke is the last step strictly before the far edge, and an empty or inverted range draws
 * nothing.
 */
private fun DrawScope.drawRibBand(
    color: Color,
    left: Float,
    right: Float,
    top: Float,
    bottom: Float,
    vertical: Boolean = false,
) {
    val step = 4.5f
    if (vertical) {
        var y = top
        while (y < bottom) {
            drawLine(color, Offset(left, y), Offset(right, y), strokeWidth = 1.2f)
            y += step
        }
    } else {
        var x = left
        while (x < right) {
            drawLine(color, Offset(x, top), Offset(x, bottom), strokeWidth = 1.2f)
            x += step
        }
    }
}

/**
 * Expects the current point at the left neck edge and always ends at the right edge (cx +
 * neckHalf, topY). Open fronts and V necks use two straight lines through the bottom centre, and
 * crew uses two cubics meeting flat there. Boat uses one quadratic whose control sits 55% of the
 * depth down, so the curve itself dips only about 27.5%.
 */
private fun Path.appendNeckline(
    cx: Float,
    neckHalf: Float,
    topY: Float,
    neckBottomY: Float,
    neck: NeckStyle,
    openFront: Boolean,
) {
    when {
        openFront || neck == NeckStyle.VNeck -> {
            lineTo(cx, neckBottomY)
            lineTo(cx + neckHalf, topY)
        }
        neck == NeckStyle.Boat -> {
            quadraticTo(cx, topY + (neckBottomY - topY) * 0.55f, cx + neckHalf, topY)
        }
        else -> {
            val neckCurve = neckBottomY - topY
            cubicTo(
                cx - neckHalf * 0.55f, topY + neckCurve * 0.08f,
                cx - neckHalf * 0.22f, neckBottomY,
                cx, neckBottomY,
            )
            cubicTo(
                cx + neckHalf * 0.22f, neckBottomY,
                cx + neckHalf * 0.55f, topY + neckCurve * 0.08f,
                cx + neckHalf, topY,
            )
        }
    }
}

/** [canvasW] 为画布宽度，用于标注越界夹紧。 */
private fun DrawScope.annotateHorizontal(
    accent: Color,
    textMeasurer: TextMeasurer,
    valueStyle: TextStyle,
    y: Float,
    leftX: Float,
    rightX: Float,
    label: String,
    value: String,
    canvasW: Float,
    labelOnRight: Boolean,
) {
    // Draws the dimension line with open arrowheads at both ends, then measures "label value" and
    // centres it vertically on y. On the right it starts 8 px past rightX but is pulled left to
    // end at least 4 px inside the canvas; on the left it is held at least 4 px from the left
    // edge.
    val tick = 5f
    val arrow = 5f
    drawLine(accent, Offset(leftX, y), Offset(rightX, y), strokeWidth = 1.5f)
    drawLine(accent, Offset(leftX, y), Offset(leftX + arrow, y - tick), strokeWidth = 1.4f)
    drawLine(accent, Offset(leftX, y), Offset(leftX + arrow, y + tick), strokeWidth = 1.4f)
    drawLine(accent, Offset(rightX, y), Offset(rightX - arrow, y - tick), strokeWidth = 1.4f)
    drawLine(accent, Offset(rightX, y), Offset(rightX - arrow, y + tick), strokeWidth = 1.4f)
    val text = "$label $value"
    val layout = textMeasurer.measure(text, valueStyle)
    val tx = if (labelOnRight) {
        (rightX + 8f).coerceAtMost(canvasW - layout.size.width - 4f)
    } else {
        (leftX - layout.size.width - 8f).coerceAtLeast(4f)
    }
    drawText(layout, topLeft = Offset(tx, y - layout.size.height / 2f))
}

private fun DrawScope.annotateVertical(
    accent: Color,
    textMeasurer: TextMeasurer,
    valueStyle: TextStyle,
    x: Float,
    topY: Float,
    bottomY: Float,
    label: String,
    value: String,
) {
    // Arrowheads open at the top and bottom ends; the text starts 8 px right of the line, centred
    // between the ends, and is not clamped to the canvas.
    val tick = 5f
    val arrow = 5f
    drawLine(accent, Offset(x, topY), Offset(x, bottomY), strokeWidth = 1.5f)
    drawLine(accent, Offset(x, topY), Offset(x - tick, topY + arrow), strokeWidth = 1.4f)
    drawLine(accent, Offset(x, topY), Offset(x + tick, topY + arrow), strokeWidth = 1.4f)
    drawLine(accent, Offset(x, bottomY), Offset(x - tick, bottomY - arrow), strokeWidth = 1.4f)
    drawLine(accent, Offset(x, bottomY), Offset(x + tick, bottomY - arrow), strokeWidth = 1.4f)
    val text = "$label $value"
    val layout = textMeasurer.measure(text, valueStyle)
    drawText(layout, topLeft = Offset(x + 8f, (topY + bottomY) / 2f - layout.size.height / 2f))
}
