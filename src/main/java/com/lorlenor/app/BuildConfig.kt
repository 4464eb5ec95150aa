package com.lorlenor.app

/** What the Android Gradle plugin would generate; this Maven build writes it by hand. */
object BuildConfig {
    const val DEBUG: Boolean = true
}
