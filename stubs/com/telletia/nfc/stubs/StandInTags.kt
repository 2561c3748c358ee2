/*
 * STAND-IN for the NFC tag hardware (no phone, no NFC controller here). Small simulated chips,
 * an NTAG213/215/216 and a MIFARE Classic 1K, serve the Android NFC service interface that a
 * real android.nfc.Tag talks to, so the app's own NfcA / Ndef / NdefFormatable / MifareClassic
 * code runs unchanged. A test or the start command hands `chip.tag()` to MainActivity as Android
 * would (NfcAdapter.EXTRA_TAG). Each tag() is one tap: authentication and the counter's
 * once-per-tap increment start afresh.
 */
package com.telletia.nfc.stubs

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.os.Bundle
import java.security.MessageDigest

/** The NFC service side of one simulated chip. */
abstract class StandInChip(val uid: ByteArray) : INfcTag.Stub() {
    protected abstract fun techs(): IntArray
    protected abstract fun extras(tech: Int): Bundle?
    /** The chip's answer to a frame, or null for no answer (NAK, refused, auth failed). */
    protected abstract fun command(frame: ByteArray): ByteArray?
    protected abstract fun ndefMessageBytes(): ByteArray?
    /** False when the memory refuses the write (locked, protected, too large). */
    protected abstract fun writeNdef(bytes: ByteArray): Boolean
    abstract fun isNdefFormatted(): Boolean
    protected abstract fun ndefWritable(): Boolean
    protected abstract fun makeNdefReadOnly(): Boolean
    protected abstract fun formatForNdef()
    protected abstract val ndefType: Int
    protected abstract val ndefMaxLength: Int
    protected open fun newTap() {}

    /** A fresh android.nfc.Tag for this chip, as one tap delivers it. */
    fun tag(): Tag {
        newTap()
        val techs = techs()
        return Tag(uid, techs, Array(techs.size) { extras(techs[it]) }, 1, 1L, this)
    }

    protected fun ndefExtras() = Bundle().apply {
        // The cached message is always null in this stub, so Ndef.getCachedNdefMessage gives null.
        // On a real tap, Android fills it with the message read during discovery; here the content
        // shows only through ndefRead.
        putParcelable("ndefmsg", null as NdefMessage?)
        putInt("ndefmaxlength", ndefMaxLength)
        putInt("ndefcardstate", if (ndefWritable()) 2 else 1)
        putInt("ndeftype", ndefType)
    }

    protected fun ndefTech() = if (isNdefFormatted()) NDEF else NDEF_FORMATABLE

    override fun connect(handle: Int, tech: Int) = if (tech in techs()) 0 else -1
    override fun reconnect(handle: Int) = 0
    override fun getTechList(handle: Int) = techs()
    override fun isNdef(handle: Int) = isNdefFormatted()
    override fun isPresent(handle: Int) = true
    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult =
        command(data)?.let { TransceiveResult(TransceiveResult.RESULT_SUCCESS, it) }
            ?: TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
    override fun ndefRead(handle: Int): NdefMessage? = ndefMessageBytes()?.let { NdefMessage(it) }
    override fun ndefWrite(handle: Int, msg: NdefMessage) = if (writeNdef(msg.toByteArray())) 0 else -1
    override fun ndefMakeReadOnly(handle: Int) = if (makeNdefReadOnly()) 0 else -1
    override fun ndefIsWritable(handle: Int) = ndefWritable()
    override fun formatNdef(handle: Int, key: ByteArray?): Int { formatForNdef(); return 0 }
    override fun rediscover(handle: Int): Tag = tag()
    /**
     * Timeouts are accepted and dropped, and getTimeout always reports 0, whereas the real NFC
     * service reports the timeout in force.
     */
    override fun setTimeout(tech: Int, timeout: Int) = 0
    override fun getTimeout(tech: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = true
    override fun getMaxTransceiveLength(tech: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true

    companion object {
        const val NFC_A = 1
        const val NDEF = 6
        const val NDEF_FORMATABLE = 7
        const val MIFARE_CLASSIC = 8

        /** Finds the NDEF TLV in [mem]: its value, or null when there is none or it is empty. */
        fun ndefFromTlv(mem: ByteArray): ByteArray? {
            var i = 0
            while (i < mem.size) {
                val t = mem[i].toInt() and 0xFF
                if (t == 0x00) { i++; continue }
                if (t == 0xFE || i + 1 >= mem.size) return null
                var len = mem[i + 1].toInt() and 0xFF
                var v = i + 2
                if (len == 0xFF) {
                    len = ((mem[i + 2].toInt() and 0xFF) shl 8) or (mem[i + 3].toInt() and 0xFF); v = i + 4
                }
                if (t == 0x03) return if (len == 0 || v + len > mem.size) null else mem.copyOfRange(v, v + len)
                i = v + len
            }
            return null
        }

        /** The NDEF TLV for [msg] followed by the terminator TLV. */
        fun tlv(msg: ByteArray): ByteArray {
            val len = if (msg.size < 0xFF) byteArrayOf(msg.size.toByte())
            else byteArrayOf(0xFF.toByte(), (msg.size shr 8).toByte(), msg.size.toByte())
            return byteArrayOf(0x03) + len + msg + byteArrayOf(0xFE.toByte())
        }
    }
}

/**
 * NTAG213/215/216: page memory in the layout the datasheet gives (UID, static lock, CC, user
 * pages, dynamic lock, CFG0, CFG1, PWD, PACK) and its command set: GET_VERSION, READ, FAST_READ,
 * WRITE, READ_CNT, READ_SIG, PWD_AUTH. Lock bits and the AUTH0 password protection refuse writes
 * (and reads, with PROT), for raw frames and NDEF alike. [blank] gives a chip with no CC yet.
 */
class NtagChip(uid: ByteArray, private val versionByte: Int, blank: Boolean = false) : StandInChip(uid) {
    private val userBytes = when (versionByte) { 0x0F -> 144; 0x11 -> 504; 0x13 -> 888; else -> error("unknown NTAG") }
    val userEnd = 3 + userBytes / 4
    private val dynLock = userEnd + 1
    private val cfg0 = userEnd + 2
    private val cfg1 = userEnd + 3
    private val pwdPage = userEnd + 4
    private val lastPage = userEnd + 5
    val pages = Array(lastPage + 1) { ByteArray(4) }
    var counter = 0
    private var authenticated = false
    private var counted = false

    init {
        pages[0] = byteArrayOf(uid[0], uid[1], uid[2], (0x88 xor uid[0].toInt() xor uid[1].toInt() xor uid[2].toInt()).toByte())
        pages[1] = uid.copyOfRange(3, 7)
        pages[2] = byteArrayOf((uid[3].toInt() xor uid[4].toInt() xor uid[5].toInt() xor uid[6].toInt()).toByte(), 0x48, 0, 0)
        if (!blank) formatForNdef()
        pages[cfg0] = byteArrayOf(0x04, 0, 0, 0xFF.toByte())
        pages[cfg1] = byteArrayOf(0, 0x05, 0, 0)
        pages[pwdPage] = byteArrayOf(-1, -1, -1, -1)
    }

    override val ndefType = 2
    override val ndefMaxLength get() = userBytes - 7
    // The phone's NDEF detection READs the CC on every tap, which is the read the counter counts.
    override fun newTap() { authenticated = false; counted = false; countRead() }
    override fun techs() = intArrayOf(NFC_A, ndefTech())
    override fun extras(tech: Int) = if (tech == NFC_A) Bundle().apply {
        putShort("sak", 0); putByteArray("atqa", byteArrayOf(0x44, 0x00))
    } else ndefExtras()

    private val access get() = pages[cfg1][0].toInt() and 0xFF
    private val auth0 get() = pages[cfg0][3].toInt() and 0xFF

    private fun lockedPages(): Set<Int> {
        val locked = HashSet<Int>()
        // Bits 0–2 of the first static lock byte are the real NTAG21x block-locking bits, which
        // freeze groups of lock bits. They are not modelled here, so lock bits can always still be
        // set.
        val l0 = pages[2][2].toInt() and 0xFF; val l1 = pages[2][3].toInt() and 0xFF
        if (l0 and 0x08 != 0) locked.add(3)
        for (b in 4..7) if (l0 and (1 shl b) != 0) locked.add(b)
        for (b in 0..7) if (l1 and (1 shl b) != 0) locked.add(8 + b)
        val g = if (versionByte == 0x0F) 2 else 16
        for (i in 0 until 24) {
            if (pages[dynLock][i / 8].toInt() and (1 shl (i % 8)) != 0) {
                for (p in 16 + i * g until minOf(16 + (i + 1) * g, userEnd + 1)) locked.add(p)
            }
        }
        return locked
    }

    private fun readable(p: Int) = p <= lastPage && (authenticated || access and 0x80 == 0 || p < auth0)

    private fun countRead() {
        if (!counted && access and 0x10 != 0) { counter++; counted = true }
    }

    private fun readPageOut(p: Int) = if (p == pwdPage || p == lastPage) ByteArray(4) else pages[p].copyOf()

    /** WRITE of one page under the chip's rules; false = NAK. */
    fun writePage(p: Int, d: ByteArray): Boolean {
        if (p < 2 || p > lastPage || p in lockedPages()) return false
        if (!authenticated && p >= auth0) return false
        if ((p == cfg0 || p == cfg1) && access and 0x40 != 0) return false
        when (p) {
            2 -> { pages[2][2] = (pages[2][2].toInt() or d[2].toInt()).toByte(); pages[2][3] = (pages[2][3].toInt() or d[3].toInt()).toByte() }
            3, dynLock -> pages[p] = ByteArray(4) { (pages[p][it].toInt() or d[it].toInt()).toByte() }
            else -> pages[p] = d.copyOf()
        }
        return true
    }

    override fun command(frame: ByteArray): ByteArray? {
        val op = frame[0].toInt() and 0xFF
        val a = if (frame.size > 1) frame[1].toInt() and 0xFF else 0
        return when (op) {
            0x60 -> byteArrayOf(0x00, 0x04, 0x04, 0x02, 0x01, 0x00, versionByte.toByte(), 0x03)
            0x30 -> if (!readable(a)) NAK else { countRead(); (0 until 4).fold(ByteArray(0)) { acc, i -> acc + readPageOut((a + i) % (lastPage + 1)) } }
            0x3A -> {
                val e = frame[2].toInt() and 0xFF
                if (e < a || (a..e).any { !readable(it) }) NAK
                else { countRead(); (a..e).fold(ByteArray(0)) { acc, p -> acc + readPageOut(p) } }
            }
            0xA2 -> if (frame.size == 6 && writePage(a, frame.copyOfRange(2, 6))) ACK else NAK
            0x39 -> if (a == 0x02) byteArrayOf(counter.toByte(), (counter shr 8).toByte(), (counter shr 16).toByte()) else NAK
            // READ_SIG answers with the SHA-256 of the UID. That has the 32-byte length of the
            // real chip's answer, but it is not the manufacturer's ECC originality signature, so
            // it would not verify as one.
            0x3C -> MessageDigest.getInstance("SHA-256").digest(uid)
            // A wrong password just gets a NAK, and failed attempts are never counted. The AUTHLIM
            // bits of ACCESS therefore never disable PWD_AUTH, as they would on the real NTAG21x.
            0x1B -> if (frame.copyOfRange(1, 5).contentEquals(pages[pwdPage])) {
                authenticated = true; pages[lastPage].copyOfRange(0, 2)
            } else NAK
            else -> NAK
        }
    }

    private fun userMemory() = (4..userEnd).fold(ByteArray(0)) { acc, p -> acc + pages[p] }

    override fun isNdefFormatted() = pages[3][0] == 0xE1.toByte()
    override fun ndefWritable() = pages[3][3].toInt() == 0 && 3 !in lockedPages()
    override fun ndefMessageBytes(): ByteArray? = if ((4..userEnd).all { readable(it) }) ndefFromTlv(userMemory()) else null

    override fun writeNdef(bytes: ByteArray): Boolean {
        val t = tlv(bytes)
        if (t.size > userBytes) return false
        val padded = t.copyOf((t.size + 3) / 4 * 4)
        return (0 until padded.size / 4).all { writePage(4 + it, padded.copyOfRange(it * 4, it * 4 + 4)) }
    }

    override fun makeNdefReadOnly(): Boolean {
        pages[3][3] = 0x0F
        pages[2][2] = 0xFF.toByte(); pages[2][3] = 0xFF.toByte()
        pages[dynLock] = byteArrayOf(-1, -1, -1, 0)
        return true
    }

    override fun formatForNdef() {
        pages[3] = byteArrayOf(0xE1.toByte(), 0x10, (userBytes / 8).toByte(), 0x00)
        pages[4] = byteArrayOf(0x03, 0x00, 0xFE.toByte(), 0x00)
    }

    companion object {
        val ACK = byteArrayOf(0x0A)
        val NAK = null
        fun ntag213(uid: ByteArray = byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), blank: Boolean = false) = NtagChip(uid, 0x0F, blank)
        fun ntag215(uid: ByteArray = byteArrayOf(0x04, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76), blank: Boolean = false) = NtagChip(uid, 0x11, blank)
        fun ntag216(uid: ByteArray = byteArrayOf(0x04, 0x31, 0x42, 0x53, 0x64, 0x75, 0x06), blank: Boolean = false) = NtagChip(uid, 0x13, blank)
    }
}

/**
 * MIFARE Classic 1K: 16 sectors of 4 blocks, keys and access bits in each trailer (factory key
 * FF…FF, transport access FF 07 80), authentication with key A or B, and reads and writes that
 * follow the access bits, so a sector frozen read-only refuses writes. NDEF lives in the data
 * blocks of sectors 1–15 and obeys the same access bits.
 */
class ClassicChip(uid: ByteArray = byteArrayOf(0x5A, 0x1B, 0x2C, 0x3D), formatted: Boolean = true) : StandInChip(uid) {
    val blocks = Array(64) { ByteArray(16) }
    private var authSector = -1
    private var authKeyB = false
    private var ndef = formatted
    private val ndefBlocks = (4 until 64).filter { it % 4 != 3 }

    init {
        blocks[0] = uid + byteArrayOf((uid[0].toInt() xor uid[1].toInt() xor uid[2].toInt() xor uid[3].toInt()).toByte(), 0x08, 0x04, 0x00) + ByteArray(8)
        for (s in 0 until 16) blocks[s * 4 + 3] = ByteArray(6) { -1 } + byteArrayOf(0xFF.toByte(), 0x07, 0x80.toByte(), 0x69) + ByteArray(6) { -1 }
        if (formatted) writeNdef(ByteArray(0))
    }

    override val ndefType = 101
    override val ndefMaxLength = 716
    override fun newTap() { authSector = -1 }
    override fun techs() = intArrayOf(NFC_A, MIFARE_CLASSIC, ndefTech())
    override fun extras(tech: Int) = when (tech) {
        NFC_A -> Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(0x04, 0x00)) }
        MIFARE_CLASSIC -> Bundle()
        else -> ndefExtras()
    }

    /** C1C2C3 of block [i] (0–3) in sector [s], from the trailer's access bytes. */
    private fun bits(s: Int, i: Int): Int {
        val t = blocks[s * 4 + 3]
        val c1 = (t[7].toInt() shr (4 + i)) and 1
        val c2 = (t[8].toInt() shr i) and 1
        val c3 = (t[8].toInt() shr (4 + i)) and 1
        return (c1 shl 2) or (c2 shl 1) or c3
    }

    private fun canRead(b: Int, keyB: Boolean): Boolean {
        val s = b / 4
        if (b % 4 == 3) return true
        return when (bits(s, b % 4)) { 0b000, 0b010, 0b100, 0b110, 0b001 -> true; 0b011, 0b101 -> keyB; else -> false }
    }

    private fun canWrite(b: Int, keyB: Boolean): Boolean {
        val s = b / 4
        if (b == 0) return false
        if (b % 4 == 3) return when (bits(s, 3)) { 0b001 -> !keyB; 0b011, 0b101 -> keyB; else -> false }
        return when (bits(s, b % 4)) { 0b000 -> true; 0b100, 0b110, 0b011 -> keyB; else -> false }
    }

    override fun command(frame: ByteArray): ByteArray? {
        val op = frame[0].toInt() and 0xFF
        val b = if (frame.size > 1) frame[1].toInt() and 0xFF else 0
        if (b >= 64) return null
        return when (op) {
            0x60, 0x61 -> {
                val t = blocks[(b / 4) * 4 + 3]
                val key = if (op == 0x60) t.copyOfRange(0, 6) else t.copyOfRange(10, 16)
                if (frame.size == 12 && frame.copyOfRange(6, 12).contentEquals(key)) {
                    authSector = b / 4; authKeyB = op == 0x61; byteArrayOf(0)
                } else { authSector = -1; null }
            }
            0x30 -> if (authSector != b / 4 || !canRead(b, authKeyB)) null
                else if (b % 4 == 3) ByteArray(6) + blocks[b].copyOfRange(6, 10) +
                    (if (bits(b / 4, 3) in setOf(0b000, 0b010, 0b001) && !authKeyB) blocks[b].copyOfRange(10, 16) else ByteArray(6))
                else blocks[b].copyOf()
            0xA0 -> if (authSector == b / 4 && frame.size == 18 && canWrite(b, authKeyB)) {
                blocks[b] = frame.copyOfRange(2, 18); byteArrayOf(0x0A)
            } else null
            else -> null
        }
    }

    override fun isNdefFormatted() = ndef
    override fun ndefWritable() = ndefBlocks.all { canWrite(it, false) }
    override fun ndefMessageBytes() = ndefFromTlv(ndefBlocks.fold(ByteArray(0)) { acc, b -> acc + blocks[b] })

    override fun writeNdef(bytes: ByteArray): Boolean {
        val t = tlv(bytes)
        if (bytes.size > ndefMaxLength) return false
        val padded = t.copyOf((t.size + 15) / 16 * 16)
        val used = ndefBlocks.take(padded.size / 16)
        if (!used.all { canWrite(it, false) }) return false
        used.forEachIndexed { i, b -> blocks[b] = padded.copyOfRange(i * 16, i * 16 + 16) }
        return true
    }

    override fun makeNdefReadOnly(): Boolean {
        for (s in 1 until 16) blocks[s * 4 + 3] = blocks[s * 4 + 3].copyOf().also {
            it[6] = 0x07; it[7] = 0x8F.toByte(); it[8] = 0x0F
        }
        return true
    }

    override fun formatForNdef() { ndef = true; writeNdef(ByteArray(0)) }
}
