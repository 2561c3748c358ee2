/*
 * Serializable sync result counting inserted and duplicate events; absent counts decode as zero.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SyncEventsResponse(
    val inserted: Int = 0,
    val duplicates: Int = 0,
)
