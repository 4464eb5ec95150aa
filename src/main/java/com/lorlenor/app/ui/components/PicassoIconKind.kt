/*
 * Lists the Picasso glyphs as plain enum constants without data or behavior, for callers to branch
 * on.
 */
package com.lorlenor.app.ui.components

/**
 * Names each Picasso glyph that icon pickers branch on.
 */
enum class PicassoIconKind {
    /**
     * Declaration order sets each entry's ordinal and values() order, so reordering entries shifts
     * ordinals.
     */
    Yarn, Pattern, Project, Tools, Me, Body, Ease, Needle, NeedleCase,
    Barcode,
    Chart,
    Counter,
    Report,
    Colorwork,
    Stitch,
    Motif,
    Brand,
    Scan,
    Edit,
    Share,
    Add,
    Search,
    Season,
    Fiber,
    Weight,
    YarnForm,
    ForSale,
    Photo,
    SimilarYarn,
    Cloud,
    Backup,
    Feedback,
    About,
    NewArrivals,
    Pro,
    StitchSymbol,
    StitchAlias,
    StitchSteps,
}
