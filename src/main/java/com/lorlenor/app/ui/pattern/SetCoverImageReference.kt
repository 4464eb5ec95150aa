/*
 * Lets setCoverImage on one PatternImportViewModel be passed around as a (String) -> Unit
 * callback.
 */
package com.lorlenor.app.ui.pattern

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Suppresses the warning for extending a class from kotlin.jvm.internal.
 */
@Suppress("KotlinInternal")
internal class SetCoverImageReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, PatternImportViewModel::class.java, "setCoverImage", "setCoverImage(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(path: String) {
        (receiver as PatternImportViewModel).setCoverImage(path)
    }
}
