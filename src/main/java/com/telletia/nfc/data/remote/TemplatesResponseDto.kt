/*
 * Serializable response pairing a version number with templates; missing keys decode as 0 or an
 * empty list.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TemplatesResponseDto(
    val version: Long = 0L,
    val templates: List<ProductTemplateDto> = emptyList(),
)
