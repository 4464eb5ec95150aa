/*
 * Sets every given item's membership in the category to the opposite of currentlyIn, making one
 * repository call per item, in turn.
 */
package com.lorlenor.app.ui.yarn

suspend fun YarnListViewModel.toggleCategoryMembershipMany(
	itemIds: Set<String>,
	categoryId: String,
	currentlyIn: Boolean
) {
	itemIds.forEach { categoryRepo.setMembership(categoryId, it, !currentlyIn) }
}
