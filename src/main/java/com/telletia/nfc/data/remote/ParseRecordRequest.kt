/*
 * Serializable request body pairing a blob string with a pin string.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ParseRecordRequest(
    val blob: String,
    val pin: String,
)
