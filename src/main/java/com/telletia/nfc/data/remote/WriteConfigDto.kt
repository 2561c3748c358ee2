/*
 * Carries write settings as a value that kotlinx.serialization can encode and decode.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON lacking any key still decodes.
 */
@Serializable
data class WriteConfigDto(
    val writeMode: String? = null,
    val plaintextFields: List<String> = emptyList(),
    val writeLink: Boolean = false,
    val customUrl: String? = null,
    val lockMode: String? = null
)
