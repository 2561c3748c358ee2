package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/** Server response for a records pull. */
@Serializable
data class PullRecordsResponse(
    val records: List<SyncRecordDto> = emptyList(),
    val serverTime: String? = null,
)
