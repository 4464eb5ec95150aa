/*
 * Lists the orderings that a pattern list can be sorted by.
 */
package com.lorlenor.app.ui.pattern

enum class PatternSortMode {
    CreatedAtDesc,
    Difficulty,
    Style,
    Season,
    Designer
}
