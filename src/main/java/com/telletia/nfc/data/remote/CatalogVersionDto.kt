package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/** Catalog version with its optional publish time. */
@Serializable
data class CatalogVersionDto(
    val version: Int,
    val publishedAt: String? = null,
)
