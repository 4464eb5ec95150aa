/*
 * Converts SQLDelight rows for yarns, patterns and project timeline entries into domain models as
 * plain field-by-field copies with no queries. Enum-like text columns go through each type's
 * `fromStorage`, image path columns through `decodeJsonStringList`, and 0/1 `Long` flags become
 * booleans by comparing with zero. Any non-zero value reads as true. Other JSON columns are copied
 * as raw strings for later parsing.
 */
package com.lorlenor.shared.data.mapper

import com.lorlenor.shared.data.db.Project_timeline_entry
import com.lorlenor.shared.domain.model.KnittingMethod
import com.lorlenor.shared.domain.model.Pattern
import com.lorlenor.shared.domain.model.PatternAudience
import com.lorlenor.shared.domain.model.PatternDifficulty
import com.lorlenor.shared.domain.model.ProjectStatus
import com.lorlenor.shared.domain.model.ProjectTimelineEntry
import com.lorlenor.shared.domain.model.Season
import com.lorlenor.shared.domain.model.ThicknessMode
import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnForm
import com.lorlenor.shared.domain.model.YarnWeight

/** Maps the rows whose image paths are stored as a JSON string list; booleans are stored as 0/1. */
fun com.lorlenor.shared.data.db.Yarn.toDomain(): Yarn = Yarn(
    id = id,
    name = name,
    brand = brand,
    colorName = color_name,
    colorHex = color_hex,
    weight = YarnWeight.fromStorage(weight),
    nmValue = nm_value,
    thicknessMode = ThicknessMode.fromStorage(thickness_mode),
    fiber = fiber,
    price = price,
    totalGrams = total_grams,
    remainingGrams = remaining_grams,
    gaugeStitches = gauge_stitches,
    gaugeRows = gauge_rows,
    gaugeNeedleMm = gauge_needle_mm,
    barcode = barcode,
    imagePaths = decodeJsonStringList(image_paths),
    colorCardImagePath = color_card_image_path,
    notes = notes,
    forSale = for_sale != 0L,
    sold = sold != 0L,
    liked = liked != 0L,
    purchaseChannel = purchase_channel,
    storageLocation = storage_location,
    purchasedAt = purchased_at,
    yarnForm = YarnForm.fromStorage(yarn_form),
    isDraft = is_draft != 0L,
    createdAt = created_at,
    updatedAt = updated_at,
)

/**
 * `audience` uses `fromStorageList` because one column holds several values. `sizes_json`,
 * `yarn_requirements_json` and `resources_json` stay raw text. For example, `sizes_json` can be
 * read with `PatternSizesParser.parse`. A null or malformed `image_paths` value gives an empty
 * list rather than failing the row.
 */
fun com.lorlenor.shared.data.db.Pattern.toDomain(): Pattern = Pattern(
    id = id,
    title = title,
    pdfPath = pdf_path,
    pdfDisplayName = pdf_display_name,
    style = style,
    designer = designer,
    knittingMethod = KnittingMethod.fromStorage(knitting_method),
    colorTags = color_tags,
    season = Season.fromStorage(season),
    audience = PatternAudience.fromStorageList(audience),
    difficulty = PatternDifficulty.fromStorage(difficulty),
    knittedBefore = knitted_before != 0L,
    yarnRequirementsJson = yarn_requirements_json,
    stitchTags = stitch_tags,
    structureNotes = structure_notes,
    sizesJson = sizes_json,
    gaugeText = gauge_text,
    imagePaths = decodeJsonStringList(image_paths),
    coverImagePath = cover_image_path,
    resourcesJson = resources_json,
    isDraft = is_draft != 0L,
    liked = liked != 0L,
    createdAt = created_at,
    updatedAt = updated_at,
)

/**
 * Nullable columns stay null: a missing `status_snapshot` is not sent through `fromStorage`, and a
 * missing `progress_percent` does not default to 0. `toInt` keeps only the low 32 bits of the
 * `Long`.
 */
fun Project_timeline_entry.toDomain(): ProjectTimelineEntry = ProjectTimelineEntry(
    id = id,
    projectId = project_id,
    entryAt = entry_at,
    progressPercent = progress_percent?.toInt(),
    statusSnapshot = status_snapshot?.let { ProjectStatus.fromStorage(it) },
    note = note,
    imagePaths = decodeJsonStringList(image_paths),
    createdAt = created_at,
)
