/*
 * Wraps a bound PatternImportViewModel so its addImages can be passed around as a (List<String>)
 * -> Unit callback.
 */
package com.lorlenor.app.ui.pattern

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("KotlinInternal")
internal class AddImagesReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, PatternImportViewModel::class.java, "addImages", "addImages(Ljava/util/List;)V", 0), (List<String>) -> Unit {
    /**
     * Throws ClassCastException when the receiver is some other type.
     */
    override fun invoke(uris: List<String>) {
        (receiver as PatternImportViewModel).addImages(uris)
    }
}
