/*
 * Holds a single code string and is serializable via kotlinx.serialization for sending as a status
 * request.
 */
package com.lorlenor.shared.domain.service

import kotlinx.serialization.Serializable

@Serializable
data class ProStatusRequest(
    val code: String
)
