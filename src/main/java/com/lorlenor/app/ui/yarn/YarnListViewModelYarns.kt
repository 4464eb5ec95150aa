/*
 * Narrows a yarn list for display, first by sold status, then by the shared yarn filter, then
 * optionally by category.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.Yarn
import com.lorlenor.shared.domain.model.YarnFilter
import com.lorlenor.shared.domain.yarn.applyYarnFilter

internal fun List<Yarn>.yarnsFilter(
	filter: YarnFilter,
	catId: String?,
	mem: Map<String, Set<String>>,
	soldOnly: Boolean
): List<Yarn> {
	var list = if (soldOnly) this.filter { it.sold } else this.filter { !it.sold }
	list = list.applyYarnFilter(filter)
	// mem maps a yarn id to its category ids, and yarns absent from mem are dropped whenever a
	// category is set.
	if (catId != null) list = list.filter { mem[it.id]?.contains(catId) == true }
	return list
}
