/*
 * Turns setDifficultyStars of a bound PatternImportViewModel into an (Int) -> Unit callback.
 */
package com.lorlenor.app.ui.pattern

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the "(I)V" descriptor both describe the single Int parameter and the void return.
 */
@Suppress("KotlinInternal")
internal class SetDifficultyStarsReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, PatternImportViewModel::class.java, "setDifficultyStars", "setDifficultyStars(I)V", 0), (Int) -> Unit {
    override fun invoke(stars: Int) {
        (receiver as PatternImportViewModel).setDifficultyStars(stars)
    }
}
