package com.lorlenor.app.ui.pattern

/**
 * Steps of the pattern import flow:
 * - Processing: the pattern document is being parsed
 * - Review: user reviews parsed fields and edits them
 */
enum class PatternImportStep { Processing, Review }
