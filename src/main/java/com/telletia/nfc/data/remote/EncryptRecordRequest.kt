package com.telletia.nfc.data.remote

import com.telletia.nfc.codec.ClearFlowRecord
import kotlinx.serialization.Serializable

/** Request body for encrypting a record. */
@Serializable
data class EncryptRecordRequest(
    val record: ClearFlowRecord,
)
