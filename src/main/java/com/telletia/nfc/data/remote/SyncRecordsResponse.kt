/*
 * Carries a list of sync result items as a kotlinx-serializable payload under the key results.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SyncRecordsResponse(
    val results: List<SyncResultItem>,
)
