/*
 * Bundles a browse choice's label and selected state with the action run on click.
 */
package com.lorlenor.app.ui.yarn

data class YarnBrowseOption(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
)
