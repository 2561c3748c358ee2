package com.telletia.nfc.ui

import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.codec.RecordCrypto
import com.telletia.nfc.data.remote.AppVersionDto
import com.telletia.nfc.data.remote.BroadcastDto
import com.telletia.nfc.nfc.MifareClassicIo
import com.telletia.nfc.nfc.NdefIo
import com.telletia.nfc.nfc.TagIo

/** Everything the UI needs to render. Immutable snapshot → Compose recomposes on change. */
data class NfcUiState(
    val pending: PendingOp = PendingOp.None,
    val status: String = "",
    /** The record from the last read, or null. */
    val lastReadRecord: ClearFlowRecord? = null,
    /** The URI from the last read, or null. */
    val lastReadUri: String? = null,
    // --- Diagnostics ---
    /** Detected chip name, or null. */
    val lastChip: String? = null,
    val lastUid: String? = null,
    /** The NDEF records of the last operation. */
    val lastNdefRecords: List<NdefIo.RecordView> = emptyList(),
    val lastTotalBytes: Int = 0,
    val lastMaxSize: Int = 0,
    /** Encrypted price (Base64) and its decrypted form. */
    val lastPriceEncBase64: String? = null,
    val decryptedPrice: String? = null,
    /** Base64 of the encrypted blob read from the tag. */
    val lastEncBlobBase64: String? = null,
    /** Record parsed from the encrypted blob, or null. */
    val parsedRecord: ClearFlowRecord? = null,
    val lastEnvelopeHasPrice: Boolean = false,
    /** Decrypted price data, or null. */
    val parsedPrice: RecordCrypto.PriceData? = null,
    val parsing: Boolean = false,
    val lastCounter: Int? = null,
    val lastSignatureValid: Boolean? = null,
    val lastWritable: Boolean? = null,
    val lastLockReliable: Boolean = true,
    val lastLockSummary: String? = null,
    val canVerify: Boolean = false,
    val verifyResult: String? = null,
    // --- Developer/admin section ---
    val advanced: TagIo.AdvancedInfo? = null,
    val protection: TagIo.ProtectionInfo? = null,
    val memoryDump: List<TagIo.PageDump>? = null,
    val classicSectors: List<MifareClassicIo.SectorDump>? = null,
    val rawResponse: String? = null,
    val clonedRecordCount: Int? = null,
    /** Web login state. canViewPrices allows viewing price data. */
    val loggedInEmail: String? = null,
    val canViewPrices: Boolean = false,
    val showLoginDialog: Boolean = false,
    // --- Environment ---
    val nfcPresent: Boolean = true,
    val nfcEnabled: Boolean = true,
    val darkTheme: Boolean = true,
    val chipOverride: String? = null,
    /** Operation counter, paired with [opSuccess]. */
    val opTick: Int = 0,
    val opSuccess: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
    // --- Self-update ---
    val updateInfo: AppVersionDto? = null,
    val updateDownloading: Boolean = false,
    val updateProgress: Int = 0,
    val updateDownloadedBytes: Long = 0,
    // --- Broadcast ---
    val broadcast: BroadcastDto? = null,
    val broadcastRemaining: Int = 0,
)
