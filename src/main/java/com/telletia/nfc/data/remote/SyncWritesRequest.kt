/*
 * Serializable wrapper holding a list of WriteEventDto entries under the "events" key.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SyncWritesRequest(
    val events: List<WriteEventDto>,
)
