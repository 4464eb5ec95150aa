/*
 * Returns a no-argument callback that calls nextPage on this view model.
 */
package com.lorlenor.app.ui.pattern

internal fun PatternReaderViewModel.nextPageAction(): () -> Unit = this::nextPage
