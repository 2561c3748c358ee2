/*
 * Serializable record pairing a client record id with a server id and a status string.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SyncResultItem(
    val clientRecordId: String,
    val serverId: String,
    val status: String,
)
