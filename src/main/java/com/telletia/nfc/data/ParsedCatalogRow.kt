package com.telletia.nfc.data

/** A single parsed catalog code row. */
data class ParsedCatalogRow(
    val field: String,
    val code: String,
    val label: String,
    val parentCode: String?,
    val sortOrder: Int,
)
