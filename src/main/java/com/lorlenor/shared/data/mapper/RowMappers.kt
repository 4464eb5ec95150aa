package com.lorlenor.shared.data.mapper

import com.lorlenor.shared.data.db.Body_measurement
import com.lorlenor.shared.data.db.Pattern_annotation
import com.lorlenor.shared.data.db.Pattern_progress
import com.lorlenor.shared.data.db.Project_annotation
import com.lorlenor.shared.data.db.Project_reader_state
import com.lorlenor.shared.domain.model.BodyMeasurement
import com.lorlenor.shared.domain.model.Entitlement
import com.lorlenor.shared.domain.model.PatternAnnotation
import com.lorlenor.shared.domain.model.PatternProgress
import com.lorlenor.shared.domain.model.Project
import com.lorlenor.shared.domain.model.ProjectAnnotation
import com.lorlenor.shared.domain.model.ProjectReaderState
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ReaderRuler
import com.lorlenor.shared.domain.model.ReaderRulerPageState
import com.lorlenor.shared.domain.model.ReaderRulersStore
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Maps SQLDelight rows to domain models; booleans are stored as 0/1. */
fun com.lorlenor.shared.data.db.Project.toDomain(
    yarnIds: List<String>,
    yarnUsedGrams: Map<String, Double> = emptyMap(),
): Project = Project(
    id = id,
    name = name,
    patternId = pattern_id,
    needleMm = needle_mm,
    strands = strands?.toInt(),
    gaugeStitches = gauge_stitches,
    gaugeRows = gauge_rows,
    castOnStitches = cast_on_stitches?.toInt(),
    knitRows = knit_rows?.toInt(),
    selectedSizeLabel = selected_size_label,
    satisfactionStars = satisfaction_stars?.toInt(),
    timeSpentMs = time_spent_ms,
    status = ProjectStatus.fromStorage(status),
    progressPercent = progress_percent?.toInt(),
    notes = notes,
    yarnIds = yarnIds,
    yarnUsedGrams = yarnUsedGrams,
    isDraft = is_draft != 0L,
    inventoryDeducted = inventory_deducted != 0L,
    createdAt = created_at,
    updatedAt = updated_at,
)

/**
 * `current_page` is required, while `current_row` may be null and stays null.
 */
fun Pattern_progress.toDomain(): PatternProgress = PatternProgress(
    patternId = pattern_id,
    currentPage = current_page.toInt(),
    currentRow = current_row?.toInt(),
    highlightJson = highlight_json,
    lastOpenedAt = last_opened_at,
)

/**
 * Both coordinates are nullable and are narrowed from `Double` to `Float` only when present.
 */
fun Pattern_annotation.toDomain(): PatternAnnotation = PatternAnnotation(
    id = id,
    patternId = pattern_id,
    page = page.toInt(),
    rowNumber = row_number?.toInt(),
    xNorm = x_norm?.toFloat(),
    yNorm = y_norm?.toFloat(),
    note = note,
    createdAt = created_at,
)

/**
 * `color_argb` goes through `toInt`, which keeps the bit pattern. A stored value such as
 * 4294901760 (0xFFFF0000) becomes -65536, the same ARGB bits as a signed `Int`.
 */
fun Project_annotation.toDomain(): ProjectAnnotation = ProjectAnnotation(
    id = id,
    projectId = project_id,
    patternId = pattern_id,
    page = page.toInt(),
    xNorm = x_norm?.toFloat(),
    yNorm = y_norm?.toFloat(),
    note = note,
    fontSize = font_size.toFloat(),
    colorArgb = color_argb.toInt(),
    createdAt = created_at,
)

/**
 * `ignoreUnknownKeys` lets rows that carry extra fields still decode instead of failing the whole
 * reader state.
 */
private val rulersJson = Json { ignoreUnknownKeys = true }

/** rulers_json holds a [ReaderRulersStore] object, or in older rows a plain array of rulers. */
fun encodeRulersStore(pages: List<ReaderRulerPageState>): String =
    rulersJson.encodeToString(ReaderRulersStore.serializer(), ReaderRulersStore(pages = pages))

fun Project_reader_state.toDomain(): ProjectReaderState {
    // Trimmed so that leading whitespace does not hide the first character used to pick the format
    // below.
    val raw = rulers_json.trim()
    // Text starting with "{" is the store object, and its page list is used.
    val pages = if (raw.startsWith("{")) {
        // A decode failure gives no pages rather than an exception, so bad JSON cannot block
        // opening the reader.
        runCatching { rulersJson.decodeFromString(ReaderRulersStore.serializer(), raw).pages }.getOrDefault(emptyList())
    } else {
        emptyList()
    }
    // Text starting with "[" is the older bare ruler list. The two checks exclude each other, so
    // at least one of `pages` and `legacyRulers` is always empty. Text starting with neither
    // character leaves both empty.
    val legacyRulers = if (raw.startsWith("[")) {
        runCatching { rulersJson.decodeFromString(ListSerializer(ReaderRuler.serializer()), raw) }.getOrDefault(emptyList())
    } else {
        emptyList()
    }
    // `rulerPages` is sorted with `PageIndexComparator`, so callers get a fixed page order
    // whatever order the JSON stored.
    return ProjectReaderState(
        projectId = project_id,
        currentPage = current_page.toInt(),
        zoom = zoom.toFloat(),
        rulerEnabled = ruler_enabled != 0L,
        rulerHorizontal = ruler_horizontal != 0L,
        rulerNorm = ruler_norm.toFloat(),
        rulerVNorm = ruler_v_norm.toFloat(),
        rulerPages = pages.sortedWith(PageIndexComparator()),
        rulers = legacyRulers,
        lastOpenedAt = last_opened_at,
    )
}

fun com.lorlenor.shared.data.db.Entitlement.toDomain(): Entitlement = Entitlement(
    isPro = is_pro != 0L,
    productId = product_id,
    purchaseToken = purchase_token,
    unlockedAt = unlocked_at,
)

fun Body_measurement.toDomain(): BodyMeasurement = BodyMeasurement(
    id = id,
    name = name,
    templateId = template_id,
    headCircumference = head_circumference,
    neckCircumference = neck_circumference,
    bust = bust,
    hip = hip,
    waist = waist,
    backWaistHipHeight = back_waist_hip_height,
    shoulder = shoulder,
    backLength = back_length,
    armLength = arm_length,
    armholeCircumference = armhole_circumference,
    upperArmCircumference = upper_arm_circumference,
    elbowCircumference = elbow_circumference,
    wristCircumference = wrist_circumference,
    underBust = under_bust,
    bustSeparation = bust_separation,
    waistToKnee = waist_to_knee,
    updatedAt = updated_at,
)
