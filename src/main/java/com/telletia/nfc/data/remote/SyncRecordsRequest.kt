/*
 * Bundles a list of sync record DTOs into one kotlinx-serializable payload under the key records.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SyncRecordsRequest(
    val records: List<SyncRecordDto>,
)
