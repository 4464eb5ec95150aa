/*
 * Exposes the generated BuildConfig.DEBUG flag as the debug-build check.
 */
package com.lorlenor.app.platform

import com.lorlenor.app.BuildConfig

internal fun isDebugBuild(): Boolean = BuildConfig.DEBUG
