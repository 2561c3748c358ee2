package com.telletia.nfc.nfc

/**
 * NTAG21x / MIFARE Ultralight-EV1 command set, implemented over [NtagSession.transceive].
 */
class NtagCommands(private val session: NtagSession) {

    private companion object {
        const val CMD_READ: Byte = 0x30
        const val CMD_FAST_READ: Byte = 0x3A
        const val CMD_READ_CNT: Byte = 0x39
        const val CMD_WRITE: Byte = 0xA2.toByte()
        const val CMD_GET_VERSION: Byte = 0x60
        const val CMD_READ_SIG: Byte = 0x3C
        const val CMD_PWD_AUTH: Byte = 0x1B

        const val ACK: Byte = 0x0A
    }

    val version: ByteArray get() {
        val resp = session.transceive(byteArrayOf(CMD_GET_VERSION))
        // Fewer than 8 bytes throws. A longer response is returned whole.
        if (resp.size < 8) throw NtagProtocolException("GET_VERSION returned ${resp.size} bytes")
        return resp
    }

    fun detectChip(): ChipType? = ChipType.fromVersion(version)

    /** READ returns the requested page plus up to 3 following pages (16 bytes total). */
    fun read(page: Int): ByteArray {
        val resp = session.transceive(byteArrayOf(CMD_READ, page.toByte()))
        if (resp.size < 16) throw NtagProtocolException("READ($page) returned ${resp.size} bytes")
        return resp
    }

    /** Four bytes of [page]. Convenience over [read] when only one page is needed. */
    fun readPage(page: Int): ByteArray = read(page).copyOfRange(0, 4)

    /**
     * FAST_READ range [startPage, endPage], chunked so no single response exceeds
     * the reader's transceive buffer. Returns concatenated page data.
     */
    fun fastRead(startPage: Int, endPage: Int): ByteArray {
        require(endPage >= startPage) { "endPage < startPage" }
        // FAST_READ response is (endPage - startPage + 1) * 4 bytes; buffer limit caps how many pages per call.
        val maxDataBytes = maxOf(session.maxTransceiveLength - 2, 4)
        val maxPagesPerRead = (maxDataBytes / 4).coerceAtLeast(1)
        val out = ArrayList<Byte>((endPage - startPage + 1) * 4)
        var p = startPage
        while (p <= endPage) {
            // chunkEnd is inclusive. For pages 0..134 at 62 per call, the reads are 0..61, 62..123
            // and 124..134.
            val chunkEnd = minOf(endPage, p + maxPagesPerRead - 1)
            // Page numbers go out as single bytes, so only their low 8 bits reach the tag.
            val resp = session.transceive(byteArrayOf(CMD_FAST_READ, p.toByte(), chunkEnd.toByte()))
            for (b in resp) out.add(b)
            p = chunkEnd + 1
        }
        return out.toByteArray()
    }

    fun write(page: Int, data: ByteArray) {
        require(data.size == 4) { "WRITE requires exactly 4 bytes" }
        val cmd = byteArrayOf(CMD_WRITE, page.toByte(), data[0], data[1], data[2], data[3])
        val resp = session.transceive(cmd)
        // An empty response counts as not acknowledged, as does any first byte other than ACK.
        if (resp.isEmpty() || resp[0] != ACK) {
            throw NtagProtocolException("WRITE($page) not acknowledged (resp=${resp.toHex()})")
        }
    }

    fun readCounter(index: Int = 0): Int {
        val resp = session.transceive(byteArrayOf(CMD_READ_CNT, index.toByte()))
        if (resp.size < 3) throw NtagProtocolException("READ_CNT returned ${resp.size} bytes")
        // The counter is 24-bit little-endian, so bytes 01 02 03 give 0x030201. The result is
        // always in 0..0xFFFFFF.
        return (resp[0].toInt() and 0xFF) or
            ((resp[1].toInt() and 0xFF) shl 8) or
            ((resp[2].toInt() and 0xFF) shl 16)
    }

    /** NTAG21x: returns the 32-byte ECC signature over the UID. */
    fun readSignature(): ByteArray {
        val resp = session.transceive(byteArrayOf(CMD_READ_SIG, 0x00))
        if (resp.size < 32) throw NtagProtocolException("READ_SIG returned ${resp.size} bytes")
        // Any bytes past the first 32 are dropped.
        return resp.copyOfRange(0, 32)
    }

    /** Returns the 2-byte PACK on success, throws on a short or failed response. */
    fun pwdAuth(password: ByteArray): ByteArray {
        require(password.size == 4) { "Password must be 4 bytes" }
        val cmd = byteArrayOf(CMD_PWD_AUTH, password[0], password[1], password[2], password[3])
        val resp = session.transceive(cmd)
        // A reply shorter than the 2-byte PACK counts as a failed authentication.
        if (resp.size < 2) throw NtagProtocolException("PWD_AUTH failed (resp=${resp.toHex()})")
        return resp.copyOfRange(0, 2)
    }

    fun readUserMemory(chip: ChipType): ByteArray =
        fastRead(chip.userPageStart, chip.userPageEnd)

    fun dumpAll(chip: ChipType): ByteArray =
        fastRead(0, chip.lastPage)
}

/**
 * Uppercase hex with single spaces, so 0x0A, 0xFF gives "0A FF".
 */
fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it) }

/** Hex digits (spaces ignored) to bytes; null when they do not parse or are not [bytes] long. */
fun hexBytes(text: String, bytes: Int? = null): ByteArray? {
    val h = text.replace(" ", "")
    if (h.isEmpty() || h.length % 2 != 0 || !h.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }) return null
    val out = ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    return out.takeIf { bytes == null || it.size == bytes }
}
