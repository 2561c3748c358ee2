/*
 * Holds one write event as a serializable record, keyed by a required clientEventId.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/**
 * Every other field defaults to null, so input that lacks those keys still decodes.
 */
@Serializable
data class WriteEventDto(
    val clientEventId: String,
    val tagUid: String? = null,
    val chipType: String? = null,
    val bytesWritten: Int? = null,
    val lockMode: String? = null,
    val action: String? = null,
    val source: String? = null,
    val clientRecordId: String? = null,
    val deviceId: String? = null,
    val writtenAt: String? = null
)
