/*
 * Packages startFullDocumentParse on one PatternImportViewModel as a no-argument () -> Unit
 * action.
 */
package com.lorlenor.app.ui.pattern

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches the parameterless invoke below.
 */
@Suppress("KotlinInternal")
internal class StartFullDocumentParseReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, PatternImportViewModel::class.java, "startFullDocumentParse", "startFullDocumentParse()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as PatternImportViewModel).startFullDocumentParse()
    }
}
