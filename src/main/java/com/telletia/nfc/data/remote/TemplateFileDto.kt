/*
 * Serializable wrapper for a product-template export file; any JSON key that is missing decodes to
 * the default declared here.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TemplateFileDto(
    val type: String = "clearflow-product-template",
    val version: Int = 1,
    val exportedAt: String? = null,
    val templates: List<ProductTemplateDto> = emptyList(),
)
