/*
 * Wraps broadcast messages; an absent messages key decodes as an empty list.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BroadcastListDto(
    val messages: List<BroadcastDto> = emptyList(),
)
