/*
 * Adapts a YarnDetailViewModel into a one-argument callback that passes a SimilarYarnMode on to
 * setSimilarMode.
 */
package com.lorlenor.app.ui.yarn

import com.lorlenor.shared.domain.service.SimilarYarnMode
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetSimilarModeReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    YarnDetailViewModel::class.java,
    "setSimilarMode",
    "setSimilarMode(Lcom/lorlenor/shared/domain/service/SimilarYarnMode;)V",
    0,
), Function1<SimilarYarnMode, Any?> {
    /**
     * The receiver must be a YarnDetailViewModel, or the cast throws ClassCastException.
     */
    override fun invoke(mode: SimilarYarnMode) = (receiver as YarnDetailViewModel).setSimilarMode(mode)
}
