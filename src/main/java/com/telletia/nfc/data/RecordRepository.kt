package com.telletia.nfc.data

import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.data.local.TagRecordDao
import com.telletia.nfc.data.local.TagRecordEntity
import com.telletia.nfc.data.remote.ApiService
import com.telletia.nfc.data.remote.SyncRecordsRequest
import kotlinx.coroutines.flow.Flow

class RecordRepository(
    private val api: ApiService,
    private val dao: TagRecordDao,
    private val settings: SettingsStore
) {
    fun observeAll(): Flow<List<TagRecordEntity>> = dao.observeAll()

    suspend fun save(record: ClearFlowRecord, payloadCfr: ByteArray, priceEncBase64: String? = null) {
        // Saving resets synced to false, queuing the record for syncNow.
        dao.upsert(record.toEntity(payloadCfr = payloadCfr, priceEncBase64 = priceEncBase64, synced = false))
    }

    suspend fun delete(id: String) {
        dao.delete(id)
    }

    suspend fun syncNow(): Result<Int> = runCatching {
        val unsynced = dao.unsynced()
        // Skips the network call when nothing is pending.
        if (unsynced.isEmpty()) return@runCatching 0
        val req = SyncRecordsRequest(unsynced.map { it.toSyncDto(settings.deviceId) })
        val resp = api.syncRecords(req)
        // Any status other than "conflict" counts as synced; conflicting records stay unsynced and
        // are resent on the next sync.
        val synced = resp.results
            .filter { it.status != "conflict" }
            .map { it.clientRecordId }
        if (synced.isNotEmpty()) dao.markSynced(synced)
        synced.size
    }

    suspend fun pullNow(): Result<Int> = runCatching {
        val resp = api.pullRecords()
        var applied = 0
        for (dto in resp.records) {
            val local = dao.byId(dto.clientRecordId)
            if (local != null && !local.synced) continue // keep unsynced local edits
            // Stored as synced so syncNow won't push it back.
            dao.upsert(dto.toEntity(synced = true))
            applied++
        }
        applied
    }
}
