/*
 * Holds file-private string names and keys, plus an integer format version, as constants.
 */
package com.lorlenor.app.platform

private const val BARCODE_PREFS = "lorlenor_barcode_gen"
private const val BARCODE_KEY = "last_seq"
private const val PREFS_RESTORE = "lorlenor_library_restore"
private const val KEY_PENDING = "pending"
private const val FORMAT_VERSION = 1
