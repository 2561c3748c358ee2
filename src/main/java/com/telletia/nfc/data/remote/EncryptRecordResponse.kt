package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/** Response body for record encryption: the encrypted blob and its optional MIME type. */
@Serializable
data class EncryptRecordResponse(
    val blob: String,
    val mime: String? = null,
)
