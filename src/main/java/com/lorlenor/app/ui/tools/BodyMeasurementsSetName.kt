/*
 * Callable object that passes each entered name to the view model's setName.
 */
package com.lorlenor.app.ui.tools

internal class BodyMeasurementsSetName(
    private val viewModel: BodyMeasurementsViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.setName(name)
    }

}
