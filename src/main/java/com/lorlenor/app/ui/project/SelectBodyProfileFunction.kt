/*
 * Each invoke with a String is forwarded, by delegation to a bound reference, to the receiver's
 * selectBodyProfile.
 */
package com.lorlenor.app.ui.project

internal class SelectBodyProfileFunction(
    private val receiver: ProjectDetailViewModel,
) : (String) -> Unit by receiver::selectBodyProfile
