package com.telletia.nfc.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A catalog option, cached locally. */
@Entity(tableName = "catalog_options")
data class CatalogOptionEntity(
    @PrimaryKey val id: String,
    val field: String,
    val code: String,
    val label: String,
    val parentCode: String?,
    val sortOrder: Int,
    val catalogVersion: Int,
)
