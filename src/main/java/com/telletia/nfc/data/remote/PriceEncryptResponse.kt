/*
 * Holds one ciphertext string, read from or written as serialized data.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PriceEncryptResponse(
    val ciphertext: String
)
