package com.lorlenor.app.platform

import android.content.Context

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Persists the last barcode sequence number handed out, backed by
 * SharedPreferences. Negative values are stored and read back as 0.
 */
object BarcodeSeqStore : KoinComponent {
    private const val Prefs = "lorlenor_barcode_gen"
    private const val KeyLastSeq = "last_seq"

    /**
     * Resolves the Context from Koin on every call. A value that was never stored reads as 0.
     */
    fun lastSequence(): Int {
        val ctx: Context = get()
        return ctx.getSharedPreferences(Prefs, Context.MODE_PRIVATE)
            .getInt(KeyLastSeq, 0)
            .coerceAtLeast(0)
    }

    /**
     * Negatives are stored as 0. apply() writes to disk in the background, but reads in this
     * process see the new value at once.
     */
    fun setLastSequence(seq: Int) {
        val ctx: Context = get()
        ctx.getSharedPreferences(Prefs, Context.MODE_PRIVATE)
            .edit()
            .putInt(KeyLastSeq, seq.coerceAtLeast(0))
            .apply()
    }
}
