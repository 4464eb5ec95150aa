/*
 * Callable object that asks the view model to open its template picker.
 */
package com.lorlenor.app.ui.tools

internal class BodyMeasurementsOpenTemplatePicker(
    private val viewModel: BodyMeasurementsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openTemplatePicker()
    }

}
