package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/**
 * One catalog option. [parentCode] is an optional pointer to a parent option's code.
 */
@Serializable
data class CatalogOptionDto(
    val id: String,
    val field: String,
    val code: String,
    val label: String,
    val parentCode: String? = null,
    val sortOrder: Int = 0,
)
