/*
 * Serializable broadcast message; only id is required, and omitted fields take their defaults when
 * decoded.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BroadcastDto(
    val id: String,
    val title: String? = null,
    val body: String = "",
    val level: String = "info",
    val createdAt: String? = null,
)
