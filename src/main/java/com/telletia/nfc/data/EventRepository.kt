/*
 * Stores each tag read or write as an unsynced local row under a fresh prefixed random id, then
 * tries an upload at once. Sync sends pending reads and then pending writes, each as one batch.
 * Each row is converted to a transfer object stamped with the device id and an ISO-8601 time. Rows
 * are marked synced only after their batch call returns, so a failed call leaves them pending for
 * the next sync.
 */
package com.telletia.nfc.data

import com.telletia.nfc.data.local.TagEventDao
import com.telletia.nfc.data.local.TagEventEntity
import com.telletia.nfc.data.remote.ApiService
import com.telletia.nfc.data.remote.ReadEventDto
import com.telletia.nfc.data.remote.SyncReadsRequest
import com.telletia.nfc.data.remote.SyncWritesRequest
import com.telletia.nfc.data.remote.WriteEventDto
import com.telletia.nfc.nfc.ChipType
import java.time.Instant
import java.util.UUID

/**
 * Audit log for tag events. Each read/write is written to the local Room
 * cache first — keyed by a client-generated event id — so it is kept even when the
 * sync fails, then a bulk sync pushes unsynced rows to the server.
 */
class EventRepository(
    private val api: ApiService,
    private val dao: TagEventDao,
    private val settings: SettingsStore,
) {
    suspend fun recordRead(
        tagUid: String?,
        chipType: String?,
        counter: Int?,
        signatureValid: Boolean?,
        clientRecordId: String?,
    ): Result<Int> {
        // A random UUID per call means each event gets its own id, so the upsert adds a row rather
        // than replacing one.
        val id = "READ:" + UUID.randomUUID()
        dao.upsert(
            TagEventEntity(
                clientEventId = id, kind = "READ",
                tagUid = tagUid, chipType = chipType, counter = counter,
                signatureValid = signatureValid,
                bytesWritten = null, lockMode = null, action = null,
                clientRecordId = clientRecordId?.asUuidOrNull(),
                atMillis = System.currentTimeMillis(), synced = false,
            ),
        )
        // The row is already stored, so a sync error comes back as a failed Result instead of
        // being thrown. A success counts every pending event uploaded, not only this one.
        return runCatching { syncNow() }
    }

    suspend fun recordWrite(
        tagUid: String?,
        chipType: String?,
        bytesWritten: Int?,
        lockMode: String?,
        clientRecordId: String?,
        action: String? = null,
    ): Result<Int> {
        val id = "WRITE:" + UUID.randomUUID()
        dao.upsert(
            TagEventEntity(
                clientEventId = id, kind = "WRITE",
                tagUid = tagUid, chipType = chipType,
                counter = null, signatureValid = null,
                bytesWritten = bytesWritten,
                lockMode = lockMode, action = action,
                clientRecordId = clientRecordId?.asUuidOrNull(),
                atMillis = System.currentTimeMillis(), synced = false,
            ),
        )
        // Same contract as recordRead: the local write stands even if this sync fails.
        return runCatching { syncNow() }
    }

    /** Push every unsynced event to the server and mark them synced. Returns how many uploaded. */
    suspend fun syncNow(): Int {
        var pushed = 0
        val reads = dao.unsynced("READ")
        if (reads.isNotEmpty()) {
            // The device id is read when syncing, not when the event was recorded.
            api.syncReads(SyncReadsRequest(reads.map { it.toReadDto(settings.deviceId) }))
            // Only the ids fetched above are marked, so rows added during the upload stay pending.
            dao.markSynced(reads.map { it.clientEventId })
            pushed += reads.size
        }
        val writes = dao.unsynced("WRITE")
        if (writes.isNotEmpty()) {
            api.syncWrites(SyncWritesRequest(writes.map { it.toWriteDto(settings.deviceId) }))
            dao.markSynced(writes.map { it.clientEventId })
            pushed += writes.size
        }
        return pushed
    }

    /**
     * The first value is the read count and the second is the write count.
     */
    suspend fun counts(uid: String?): Pair<Int, Int> =
        dao.countFor(uid, "READ") to dao.countFor(uid, "WRITE")
}

/**
 * Returns the string unchanged if it parses as a UUID, else null, so a malformed record id is
 * stored as null.
 */
private fun String.asUuidOrNull(): String? =
    runCatching { UUID.fromString(this); this }.getOrNull()

/**
 * With atMillis = 0, scannedAt becomes "1970-01-01T00:00:00Z".
 */
private fun TagEventEntity.toReadDto(deviceId: String) = ReadEventDto(
    clientEventId = clientEventId,
    tagUid = tagUid,
    chipType = ChipType.canonicalOrNull(chipType),
    counter = counter,
    signatureValid = signatureValid,
    clientRecordId = clientRecordId,
    deviceId = deviceId,
    scannedAt = Instant.ofEpochMilli(atMillis).toString(),
)

/**
 * Every write is tagged with source "app", and the chip type passes through
 * ChipType.canonicalOrNull, as for reads.
 */
private fun TagEventEntity.toWriteDto(deviceId: String) = WriteEventDto(
    clientEventId = clientEventId,
    tagUid = tagUid,
    chipType = ChipType.canonicalOrNull(chipType),
    bytesWritten = bytesWritten,
    lockMode = lockMode,
    action = action,
    source = "app",
    clientRecordId = clientRecordId,
    deviceId = deviceId,
    writtenAt = Instant.ofEpochMilli(atMillis).toString(),
)
