/*
 * Stores tag events keyed by clientEventId, whose text before a colon marks the kind these queries
 * filter on; pending rows are read oldest first, then flagged synced.
 */
package com.telletia.nfc.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TagEventDao {
    /**
     * Filters on the id prefix, not the kind column, so kind "read" matches ids like "read:abc".
     */
    @Query("SELECT * FROM tag_events WHERE synced = 0 AND clientEventId LIKE :kind || ':%' ORDER BY atMillis ASC")
    suspend fun unsynced(kind: String): List<TagEventEntity>

    /** How many tag events share a UID. */
    @Query("SELECT COUNT(*) FROM tag_events WHERE tagUid = :uid AND clientEventId LIKE :kind || ':%'")
    suspend fun countFor(uid: String?, kind: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(event: TagEventEntity)

    @Query("UPDATE tag_events SET synced = 1 WHERE clientEventId IN (:ids)")
    suspend fun markSynced(ids: List<String>)
}
