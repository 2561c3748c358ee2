/*
 * Serializable request body carrying only a ciphertext string under that name.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PriceDecryptRequest(
    val ciphertext: String,
)
