/*
 * Callable object that runs the view model's save when invoked.
 */
package com.lorlenor.app.ui.tools

internal class BodyMeasurementsSave(
    private val viewModel: BodyMeasurementsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }

}
