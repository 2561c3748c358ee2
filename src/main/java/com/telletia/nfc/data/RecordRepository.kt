/*
 * Keeps tag records in a local database and exchanges them with a remote API. Saved records start
 * unsynced; syncNow uploads every unsynced row and marks as synced those the server did not report
 * as a conflict. pullNow writes server records locally unless the local copy still has unsynced
 * changes. The top-level mappers convert between the codec record, the database entity and the
 * sync DTO, and only the upload direction runs fields through the sanitizers that clamp lengths
 * and normalise dates, chip names and uids.
 */
package com.telletia.nfc.data

import android.util.Base64
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.data.local.TagRecordDao
import com.telletia.nfc.data.local.TagRecordEntity
import com.telletia.nfc.data.remote.ApiService
import com.telletia.nfc.data.remote.SyncRecordDto
import com.telletia.nfc.data.remote.SyncRecordsRequest
import com.telletia.nfc.nfc.ChipType
import java.time.Instant
import kotlinx.coroutines.flow.Flow

class RecordRepository(
    private val api: ApiService,
    private val dao: TagRecordDao,
    private val settings: SettingsStore
) {
    fun observeAll(): Flow<List<TagRecordEntity>> = dao.observeAll()

    /**
     * Each save goes through toEntity with synced = false and a fresh updatedAt, so re-saving a
     * record that was already synced queues it again for the next syncNow.
     */
    suspend fun save(record: ClearFlowRecord, payloadCfr: ByteArray?, priceEncBase64: String? = null) {
        dao.upsert(record.toEntity(payloadCfr = payloadCfr, priceEncBase64 = priceEncBase64, synced = false))
    }

    suspend fun delete(id: String) {
        dao.delete(id)
    }

    /**
     * Exceptions from the DAO or the API become a failed Result instead of being thrown. The
     * success value counts the ids marked synced. For example, with three pending rows where the
     * server answers two ok and one "conflict", two ids are marked and 2 is returned. The
     * conflicting row, and any row missing from the results, stays unsynced and is sent again next
     * time.
     */
    suspend fun syncNow(): Result<Int> = runCatching {
        val unsynced = dao.unsynced()
        // Returning early skips the network request when nothing is pending.
        if (unsynced.isEmpty()) return@runCatching 0
        val req = SyncRecordsRequest(unsynced.map { it.toSyncDto(settings.deviceId) })
        val resp = api.syncRecords(req)
        val synced = resp.results
            .filter { it.status != "conflict" }
            .map { it.clientRecordId }
        if (synced.isNotEmpty()) dao.markSynced(synced)
        synced.size
    }

    suspend fun pullNow(): Result<Int> = runCatching {
        val resp = api.pullRecords()
        var applied = 0
        // One DAO lookup is made per pulled record. The applied count includes only rows actually
        // written, so skipped local edits are not counted.
        for (dto in resp.records) {
            val local = dao.byId(dto.clientRecordId)
            if (local != null && !local.synced) continue // keep unsynced local edits
            // The pulled copy is stored with synced = true, so the next syncNow does not upload it
            // back.
            dao.upsert(dto.toEntity(synced = true))
            applied++
        }
        applied
    }
}

/**
 * The pattern accepts only upper-case hex, which is why uidOrNull upper-cases first. It also
 * matches an empty string, so emptiness is checked separately.
 */
private val HEX_ONLY = Regex("^[0-9A-F]*$")

/* ---------------- Entity <-> DTO mapping ---------------- */

fun TagRecordEntity.toSyncDto(deviceId: String): SyncRecordDto =
    SyncRecordDto(
        clientRecordId = clientRecordId,
        tagUid = tagUid.uidOrNull(),
        chipType = chipType.chipOrNull(),
        brandCode = brandCode,
        typeCode = typeCode,
        seriesCode = seriesCode,
        modelCode = modelCode,
        installerCode = installerCode,
        manufacturerCode = manufacturerCode,
        styleCode = styleCode,
        serialNumber = serialNumber.clampLen(64),
        suffix = suffix.clampLen(64),
        power = power.clampLen(64),
        productionDate = productionDate.isoDateOrNull(),
        factoryOutDate = factoryOutDate.isoDateOrNull(),
        installDate = installDate.isoDateOrNull(),
        installLocation = installLocation.clampLen(120),
        warrantyMonths = warrantyMonths?.coerceIn(0, 65535),
        dealerName = dealerName.clampLen(120),
        endUserName = endUserName.clampLen(120),
        notes = notes.clampLen(1000),
        priceEncBase64 = priceEncBase64,
        payloadCfrBase64 = payloadCfrBase64,
        updatedAt = Instant.ofEpochMilli(updatedAt).toString(),
        deviceId = deviceId,
    )

/**
 * Fields are copied without sanitising. An absent or unparsable updatedAt falls back to the
 * current time rather than failing the whole pull.
 */
fun SyncRecordDto.toEntity(synced: Boolean): TagRecordEntity =
    TagRecordEntity(
        clientRecordId = clientRecordId,
        tagUid = tagUid,
        chipType = chipType,
        brandCode = brandCode,
        typeCode = typeCode,
        seriesCode = seriesCode,
        modelCode = modelCode,
        installerCode = installerCode,
        manufacturerCode = manufacturerCode,
        styleCode = styleCode,
        serialNumber = serialNumber,
        suffix = suffix,
        power = power,
        productionDate = productionDate,
        factoryOutDate = factoryOutDate,
        installDate = installDate,
        installLocation = installLocation,
        warrantyMonths = warrantyMonths,
        dealerName = dealerName,
        endUserName = endUserName,
        notes = notes,
        priceEncBase64 = priceEncBase64,
        payloadCfrBase64 = payloadCfrBase64,
        updatedAt = updatedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: System.currentTimeMillis(),
        synced = synced,
    )

/**
 * Only the descriptive fields carry over. The price blob, the payload, updatedAt and the synced
 * flag are dropped.
 */
fun TagRecordEntity.toRecord(): ClearFlowRecord =
    ClearFlowRecord(
        clientRecordId = clientRecordId,
        tagUid = tagUid,
        chipType = chipType,
        brandCode = brandCode,
        typeCode = typeCode,
        seriesCode = seriesCode,
        modelCode = modelCode,
        installerCode = installerCode,
        manufacturerCode = manufacturerCode,
        styleCode = styleCode,
        serialNumber = serialNumber,
        suffix = suffix,
        power = power,
        productionDate = productionDate,
        factoryOutDate = factoryOutDate,
        installDate = installDate,
        installLocation = installLocation,
        warrantyMonths = warrantyMonths,
        dealerName = dealerName,
        endUserName = endUserName,
        notes = notes,
    )

fun ClearFlowRecord.toEntity(payloadCfr: ByteArray?, priceEncBase64: String?, synced: Boolean): TagRecordEntity {
    // The caller passes the already-encrypted price blob in; the raw payload, if any,
    // is stored as base64.
    val payloadB64Result = payloadCfr?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    // updatedAt is always the current time, since the codec record carries no timestamp of its
    // own.
    return TagRecordEntity(
        clientRecordId = clientRecordId,
        tagUid = tagUid,
        chipType = chipType,
        brandCode = brandCode,
        typeCode = typeCode,
        seriesCode = seriesCode,
        modelCode = modelCode,
        installerCode = installerCode,
        manufacturerCode = manufacturerCode,
        styleCode = styleCode,
        serialNumber = serialNumber,
        suffix = suffix,
        power = power,
        productionDate = productionDate,
        factoryOutDate = factoryOutDate,
        installDate = installDate,
        installLocation = installLocation,
        warrantyMonths = warrantyMonths,
        dealerName = dealerName,
        endUserName = endUserName,
        notes = notes,
        priceEncBase64 = priceEncBase64,
        payloadCfrBase64 = payloadB64Result,
        updatedAt = System.currentTimeMillis(),
        synced = synced,
    )
}

/* ---------------- Field sanitizers ---------------- */

private fun String?.clampLen(max: Int): String? =
    this?.takeIf { it.isNotEmpty() }?.let { if (it.length > max) it.substring(0, max) else it }

/**
 * Takes a four-digit year and a one- or two-digit month and day. The separators may be mixed, so
 * "2026/5.21" also matches.
 */
private val LOOSE_DATE = Regex("""^(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})$""")

/** Coerces loose dates ("2026.5.21") to strict ISO ("2026-05-21"); null if unparseable
 *  or out of range. */
private fun String?.isoDateOrNull(): String? {
    // Trimming first lets " 2026-5-21 " parse. A null input becomes empty and returns null.
    val t = this?.trim().orEmpty()
    if (t.isEmpty()) return null
    val m = LOOSE_DATE.matchEntire(t) ?: return null
    val y = m.groupValues[1]
    val mo = m.groupValues[2].toInt()
    val d = m.groupValues[3].toInt()
    // The day is checked only against 1..31, not against the length of the month. For example,
    // "2026/12/7" passes, while "2026-13-1" returns null.
    if (mo !in 1..12 || d !in 1..31) return null
    // The year is re-parsed and zero-padded, so "2026/12/7" becomes "2026-12-07".
    return "%04d-%02d-%02d".format(y.toInt(), mo, d)
}

/** Canonical chip type name, or null if unrecognised. */
private fun String?.chipOrNull(): String? = ChipType.canonicalOrNull(this)

/** Upper-case hex uid, or null if blank or not hex. */
private fun String?.uidOrNull(): String? =
    this?.uppercase()?.trim()?.takeIf { it.isNotEmpty() && it.matches(HEX_ONLY) }
