/*
 * Keeps patterns whose title contains the trimmed query, ignoring case. A blank query returns the
 * list unchanged.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Pattern

internal fun filterPatterns(
    list: List<Pattern>,
    q: String,
): List<Pattern> =
    q.trim().let { query ->
        if (query.isNotEmpty()) list.filter { it.title.contains(query, ignoreCase = true) } else list
    }
