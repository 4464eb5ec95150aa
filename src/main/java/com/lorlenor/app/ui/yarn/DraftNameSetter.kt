package com.lorlenor.app.ui.yarn

private class DraftNameSetter(
    private val viewModel: YarnListViewModel,
) : (String) -> Unit {
    /**
     * Passes the given draft name string to the view model unchanged.
     */
    override fun invoke(nmText: String) = viewModel.setDraftNm(nmText)
}
