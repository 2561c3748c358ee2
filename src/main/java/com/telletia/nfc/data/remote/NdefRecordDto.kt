/*
 * Serializable record shape in which only recordType is required; omitted optional fields decode
 * as null.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NdefRecordDto(
    val recordType: String,
    val data: String? = null,
    val mediaType: String? = null,
    val lang: String? = null,
    val encoding: String? = null,
)
