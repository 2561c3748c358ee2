package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/**
 * Catalog version and its published options.
 */
@Serializable
data class CatalogDto(
    val version: Int,
    val publishedAt: String? = null,
    val unchanged: Boolean = false,
    val options: List<CatalogOptionDto> = emptyList(),
)
