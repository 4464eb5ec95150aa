package com.lorlenor.app.platform

/** 缓存上限（字节）。 */
private const val CacheBytes: Int = 32 * 1024 * 1024
