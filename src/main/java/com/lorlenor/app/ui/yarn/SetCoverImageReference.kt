/*
 * Adapts a YarnDetailViewModel into a one-argument callback that forwards an image path to
 * setCoverImage.
 */
package com.lorlenor.app.ui.yarn

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetCoverImageReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    YarnDetailViewModel::class.java,
    "setCoverImage",
    "setCoverImage(Ljava/lang/String;)V",
    0,
), Function1<String, Any?> {
    /**
     * The receiver must be a YarnDetailViewModel, or the cast throws.
     */
    override fun invoke(path: String) = (receiver as YarnDetailViewModel).setCoverImage(path)
}
