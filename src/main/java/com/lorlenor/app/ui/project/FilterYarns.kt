/*
 * Keeps yarns whose name, colour name or brand contains the trimmed query, ignoring case. A null
 * brand is treated as empty text, and a blank query returns the list unchanged.
 */
package com.lorlenor.app.ui.project

import com.lorlenor.shared.domain.model.Yarn

internal fun filterYarns(
    list: List<Yarn>,
    q: String,
): List<Yarn> =
    q.trim().let { query ->
        if (query.isNotEmpty()) {
            list.filter {
                it.name.contains(query, ignoreCase = true) ||
                    it.colorName.contains(query, ignoreCase = true) ||
                    (it.brand ?: "").contains(query, ignoreCase = true)
            }
        } else {
            list
        }
    }
