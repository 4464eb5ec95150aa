/*
 * Origin of highlight hits; index files store it by name.
 */
package com.lorlenor.shared.domain.service

enum class SizeHighlightSource {
    Local,
    DeepSeek,
}
