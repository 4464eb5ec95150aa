package com.lorlenor.app.ui.yarn

private class DraftNmSetter(
    private val viewModel: YarnListViewModel,
) : (String) -> Unit {
    /**
     * Passes the given draft Nm text to the view model unchanged.
     */
    override fun invoke(nmText: String) = viewModel.setDraftNm(nmText)
}
