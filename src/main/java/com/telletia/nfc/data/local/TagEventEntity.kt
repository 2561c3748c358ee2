package com.telletia.nfc.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An NFC tag event row. */
@Entity(tableName = "tag_events")
data class TagEventEntity(
    @PrimaryKey val clientEventId: String,
    val kind: String,
    val tagUid: String?,
    val chipType: String?,
    val counter: Int?,
    val signatureValid: Boolean?,
    val bytesWritten: Int?,
    val lockMode: String?,
    val action: String?,
    val clientRecordId: String?,
    val atMillis: Long,
    val synced: Boolean,
)
