/*
 * Serializable record of one tag read event.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/**
 * Only clientEventId is required; other fields default to null when absent.
 */
@Serializable
data class ReadEventDto(
    val clientEventId: String,
    val tagUid: String? = null,
    val chipType: String? = null,
    val counter: Int? = null,
    val signatureValid: Boolean? = null,
    val clientRecordId: String? = null,
    val deviceId: String? = null,
    val scannedAt: String? = null,
)
