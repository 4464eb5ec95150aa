/*
 * Callable object that deletes the view model's current profile when invoked.
 */
package com.lorlenor.app.ui.tools

internal class BodyMeasurementsDeleteProfile(
    private val viewModel: BodyMeasurementsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteCurrentProfile()
    }

}
