/*
 * Exposes removeImage on a bound PatternImportViewModel as a (String) -> Unit callback that takes
 * an image path.
 */
package com.lorlenor.app.ui.pattern

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("KotlinInternal")
internal class RemoveImageReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, PatternImportViewModel::class.java, "removeImage", "removeImage(Ljava/lang/String;)V", 0), (String) -> Unit {
    /**
     * The path goes to removeImage unchanged.
     */
    override fun invoke(path: String) {
        (receiver as PatternImportViewModel).removeImage(path)
    }
}
