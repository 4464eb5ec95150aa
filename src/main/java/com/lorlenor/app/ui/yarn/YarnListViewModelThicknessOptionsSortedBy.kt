/*
 * Orders yarn weights by their position in the YarnWeight enum declaration, not by name.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.model.YarnWeight

class YarnListViewModelThicknessOptionsSortedBy<T>: Comparator<YarnWeight> {
	override fun compare(
		a: YarnWeight,
		b: YarnWeight
	) = compareValues(a.ordinal, b.ordinal)
}
