/*
 * Serializable response that wraps a single ClearFlowRecord under the key record.
 */
package com.telletia.nfc.data.remote

import com.telletia.nfc.codec.ClearFlowRecord
import kotlinx.serialization.Serializable

@Serializable
data class ParseRecordResponse(
    val record: ClearFlowRecord,
)
