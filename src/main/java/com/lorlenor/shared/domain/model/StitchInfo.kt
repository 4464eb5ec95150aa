/*
 * Describes one stitch: its names, aliases, text hints, image links, source and steps. The primary
 * constructor holds the fields. Two secondary constructors take differently named parameters and
 * forward them to it, so the same type can be built from two other entry shapes.
 */
package com.lorlenor.shared.domain.model

/**
 * The first secondary constructor turns a null videoUrl into an empty tutorialHint and maps tool
 * to category. Both secondary constructors leave bookPage null, and the second also leaves the
 * symbol, diagram and source fields null.
 */
data class StitchInfo(
    val id: String,
    val nameZh: String,
    val aliases: List<String> = emptyList(),
    val summary: String,
    val tutorialHint: String,
    val category: String? = null,
    val imageUrl: String? = null,
    val symbolUrl: String? = null,
    val diagramUrl: String? = null,
    val diagramSource: String? = null,
    val source: String? = null,
    val bookPage: Int? = null,
    val stepsZh: List<String> = emptyList()
) {
    /** The shape CycSvgStitchCatalog writes its entries in. */
    constructor(
        id: String,
        name: String,
        aliases: List<String> = emptyList(),
        description: String,
        source: String? = null,
        tool: String? = null,
        localImagePath: String? = null,
        svgPath: String? = null,
        thumbnailUrl: String? = null,
        videoUrl: String? = null,
        imageCredit: String? = null,
        instructions: List<String> = emptyList(),
    ) : this(
        id = id, nameZh = name, aliases = aliases, summary = description, tutorialHint = videoUrl.orEmpty(),
        category = tool, imageUrl = localImagePath, symbolUrl = svgPath, diagramUrl = thumbnailUrl,
        diagramSource = imageCredit, source = source, stepsZh = instructions,
    )

    /** The shape CustomStitch.toStitchInfo writes. */
    constructor(
        id: String,
        displayName: String,
        aliases: List<String> = emptyList(),
        shortHint: String,
        learningVideoUrl: String,
        category: String? = null,
        mainImagePath: String? = null,
        steps: List<String> = emptyList(),
    ) : this(
        id = id, nameZh = displayName, aliases = aliases, summary = shortHint, tutorialHint = learningVideoUrl,
        category = category, imageUrl = mainImagePath, stepsZh = steps,
    )
}
