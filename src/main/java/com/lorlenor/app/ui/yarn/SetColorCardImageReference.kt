/*
 * Adapts a YarnDetailViewModel into a one-argument callback that forwards an image path to
 * setColorCardImage.
 */
package com.lorlenor.app.ui.yarn

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetColorCardImageReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    YarnDetailViewModel::class.java,
    "setColorCardImage",
    "setColorCardImage(Ljava/lang/String;)V",
    0,
), Function1<String, Any?> {
    /**
     * The receiver must be a YarnDetailViewModel, or the cast throws.
     */
    override fun invoke(path: String) = (receiver as YarnDetailViewModel).setColorCardImage(path)
}
