/*
 * Models a serializable template record where every property has a default, so decoding still
 * works when keys are missing.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProductTemplateDto(
    val id: String? = null,
    val name: String = "",
    val description: String? = null,
    val sortOrder: Int = 0,
    val fields: TemplateFieldsDto = TemplateFieldsDto(),
    val settings: WriteConfigDto? = null
)
