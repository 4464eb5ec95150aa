package com.lorlenor.shared.platform

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The activity currently in front, set by MainActivity; held weakly so a destroyed activity is not
 * kept alive.
 */
object ActivityHolder {
    private var ref: WeakReference<Activity>? = null

    fun set(activity: Activity?) {
        ref = activity?.let { WeakReference(it) }
    }

    fun get(): Activity? = ref?.get()
}
