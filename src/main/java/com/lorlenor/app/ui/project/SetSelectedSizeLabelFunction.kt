/*
 * Calls with a String go straight to the receiver's setSelectedSizeLabel, through delegation to a
 * bound reference.
 */
package com.lorlenor.app.ui.project

internal class SetSelectedSizeLabelFunction(
    private val receiver: ProjectDetailViewModel,
) : (String) -> Unit by receiver::setSelectedSizeLabel
