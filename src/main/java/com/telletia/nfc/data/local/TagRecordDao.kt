/*
 * Persists tag records by id, offering a newest-first live stream, single lookup, upsert and
 * delete, plus an unsynced query paired with markSynced.
 */
package com.telletia.nfc.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TagRecordDao {
    @Query("SELECT * FROM tag_records ORDER BY scannedAtMillis DESC")
    fun observeAll(): Flow<List<TagRecordEntity>>

    /**
     * Returns null when no record has that id.
     */
    @Query("SELECT * FROM tag_records WHERE id = :id")
    suspend fun byId(id: String): TagRecordEntity?

    @Query("SELECT * FROM tag_records WHERE synced = 0")
    suspend fun unsynced(): List<TagRecordEntity>

    /**
     * Replacing on conflict also overwrites synced with whatever the passed entity holds.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: TagRecordEntity)

    @Query("UPDATE tag_records SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    @Query("DELETE FROM tag_records WHERE id = :id")
    suspend fun delete(id: String)
}
