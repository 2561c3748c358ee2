/*
 * Serializable price request; both prices default to null and currency defaults to CNY.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PriceEncryptRequest(
    val salePrice: Int? = null,
    val finalPrice: Int? = null,
    val currency: String = "CNY"
)
