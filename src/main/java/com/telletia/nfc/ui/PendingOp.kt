/*
 * Defines a closed set of operation values, each either a parameterless object or a data class
 * holding the inputs one tag operation needs, such as page numbers, raw bytes, keys, NDEF records
 * or lock settings. Because the interface is sealed, an exhaustive `when` over it must handle
 * every variant.
 */
package com.telletia.nfc.ui

import android.nfc.NdefRecord
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.nfc.MemoryMirror

sealed interface PendingOp {
    data object None : PendingOp
    data object Read : PendingOp
    data object Advanced : PendingOp
    data object DumpMemory : PendingOp
    data object Verify : PendingOp
    /** Write raw bytes to one tag page; [password] is optional. */
    data class WritePage(
        val page: Int,
        val data: ByteArray,
        val password: ByteArray? = null,
    ) : PendingOp
    /** Read one tag page; [password] is optional. */
    data class ReadPage(val page: Int, val password: ByteArray? = null) : PendingOp
    data class WriteNdef(
        val records: List<NdefRecord>,
        val appendMode: Boolean = false,
    ) : PendingOp
    data class Write(
        val record: ClearFlowRecord,
        val priceEncBase64: String?,
        val lockMode: LockMode,
        val writeLink: Boolean = false,
        val appendMode: Boolean = false,
        val customUrl: String? = null,
    ) : PendingOp
    /**
     * Carries the same fields and defaults as Write, plus a required plainText.
     */
    data class WritePlainText(
        val record: ClearFlowRecord,
        val plainText: String,
        val priceEncBase64: String?,
        val lockMode: LockMode,
        val writeLink: Boolean = false,
        val appendMode: Boolean = false,
        val customUrl: String? = null,
    ) : PendingOp
    /**
     * The ByteArray fields here and in the other data classes compare by reference in the
     * generated equals and hashCode, so two values with equal blob contents are unequal unless
     * they share the array.
     */
    data class WriteEncrypted(
        val record: ClearFlowRecord,
        val encBlob: ByteArray,
        val lockMode: LockMode,
        val writeLink: Boolean = false,
        val appendMode: Boolean = false,
        val customUrl: String? = null,
        /** Optional cleartext item text. */
        val plainText: String? = null,
    ) : PendingOp
    data object Erase : PendingOp
    data object Format : PendingOp
    /**
     * No range or length checks are made on these fields, so values pass on exactly as given.
     */
    data class SetPassword(
        val password: ByteArray,
        val pack: ByteArray,
        val auth0Page: Int,
        val protReadAndWrite: Boolean,
        val authLim: Int,
        val cfgLock: Boolean,
    ) : PendingOp
    data object RemovePassword : PendingOp
    data class LockPartition(val fromPage: Int) : PendingOp
    /**
     * Both bounds are plain Ints with no ordering check, whereas LockPartition takes only a start
     * page.
     */
    data class LockRange(val startPage: Int, val endPage: Int) : PendingOp
    data object Lock : PendingOp
    data object ReadProtection : PendingOp
    data class SetCounter(val enabled: Boolean) : PendingOp
    data class Authenticate(val password: ByteArray) : PendingOp
    data class RawCommand(val command: ByteArray) : PendingOp
    /**
     * One op can carry several keys, and an empty list is accepted here.
     */
    data class ReadClassicSectors(val keys: List<ByteArray>) : PendingOp
    data class WriteClassicBlock(
        val block: Int,
        val data: ByteArray,
        val key: ByteArray,
        val useKeyB: Boolean,
    ) : PendingOp
    data object CloneRead : PendingOp
    data object CloneWrite : PendingOp
    data class LockClassicSector(
        val sector: Int,
        val key: ByteArray,
        val useKeyB: Boolean,
    ) : PendingOp
    /**
     * The page and byteOffset are not validated against the chosen mode here.
     */
    data class ConfigMirror(
        val mode: MemoryMirror.Mode,
        val page: Int,
        val byteOffset: Int,
    ) : PendingOp
}
