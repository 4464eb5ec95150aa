/*
 * Serializable maintenance flag; omitted JSON fields decode as disabled with empty message.
 */
package com.lorlenor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoteMaintenance(
    val enabled: Boolean = false,
    val message: String = "",
)
