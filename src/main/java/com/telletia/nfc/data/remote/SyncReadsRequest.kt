/*
 * Bundles a list of read event DTOs into one kotlinx-serializable payload under the key events.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SyncReadsRequest(
    val events: List<ReadEventDto>,
)
