/*
 * Random UUID strings and wall-clock epoch milliseconds from the Java standard library.
 */
package com.lorlenor.shared.platform

import java.util.UUID

fun randomUuid(): String = UUID.randomUUID().toString()

fun currentTimeMillis(): Long = System.currentTimeMillis()
