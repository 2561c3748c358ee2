/*
 * Serializable wrapper for an exported template file, where each field has a default, so a file
 * missing keys still decodes.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NdefTemplateFileDto(
    val type: String = "clearflow-ndef-template",
    val version: Int = 1,
    val exportedAt: String? = null,
    val templates: List<NdefTemplateDto> = emptyList(),
)
