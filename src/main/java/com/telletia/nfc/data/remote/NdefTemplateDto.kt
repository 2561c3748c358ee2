/*
 * Serializable template holding a list of records; every field has a default, so an empty JSON
 * object decodes.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NdefTemplateDto(
    val id: String? = null,
    val name: String = "",
    val description: String? = null,
    val sortOrder: Int = 0,
    val records: List<NdefRecordDto> = emptyList(),
)
