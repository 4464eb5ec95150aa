/*
 * Returns a no-argument callback that calls prevPage on this view model.
 */
package com.lorlenor.app.ui.pattern

internal fun PatternReaderViewModel.prevPageAction(): () -> Unit = this::prevPage
