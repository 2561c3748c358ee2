/*
 * Reads and writes cached catalog options: a live per-field stream, full and per-version
 * snapshots, and bulk insert and clear for swapping the cache.
 */
package com.telletia.nfc.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    @Query("SELECT * FROM catalog_options WHERE field = :field ORDER BY sortOrder ASC")
    fun observeByField(field: String): Flow<List<CatalogOptionEntity>>

    @Query("SELECT * FROM catalog_options ORDER BY field, sortOrder ASC")
    suspend fun getAll(): List<CatalogOptionEntity>

    /**
     * Yields null on an empty table, since MAX over no rows is NULL.
     */
    @Query("SELECT MAX(catalogVersion) FROM catalog_options")
    suspend fun currentVersion(): Int?

    @Query("SELECT * FROM catalog_options WHERE catalogVersion = :version ORDER BY field, sortOrder ASC")
    suspend fun getByVersion(version: Int): List<CatalogOptionEntity>

    /**
     * A row whose id already exists is replaced in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(options: List<CatalogOptionEntity>)

    @Query("DELETE FROM catalog_options")
    suspend fun clear()
}
