/*
 * Serializable price reply; each field defaults to null, so absent keys still decode.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PriceDecryptResponse(
    val salePrice: Int? = null,
    val finalPrice: Int? = null,
    val currency: String? = null
)
