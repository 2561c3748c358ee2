/*
 * Decoded templates response; missing fields fall back to version 0 and an empty template list.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NdefTemplatesResponseDto(
    val version: Long = 0,
    val templates: List<NdefTemplateDto> = emptyList(),
)
