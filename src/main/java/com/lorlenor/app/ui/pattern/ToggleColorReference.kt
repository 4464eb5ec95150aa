/*
 * Exposes toggleColor on a bound PatternImportViewModel as a (String) -> Unit callback that takes
 * a color name.
 */
package com.lorlenor.app.ui.pattern

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("KotlinInternal")
internal class ToggleColorReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, PatternImportViewModel::class.java, "toggleColor", "toggleColor(Ljava/lang/String;)V", 0), (String) -> Unit {
    /**
     * Casts the stored receiver again on every call.
     */
    override fun invoke(name: String) {
        (receiver as PatternImportViewModel).toggleColor(name)
    }
}
