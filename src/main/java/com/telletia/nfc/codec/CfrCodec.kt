/*
 * Encodes and decodes product records in a compact binary layout for NFC tags. The layout is a
 * header of magic, version, flags and a 16-byte record id, then a catalog version and coded fields
 * stored as varint indexes from a CodeBook. After those come length-prefixed strings, packed
 * dates, optional blocks gated by flag bits, and a trailing little-endian CRC16. Writer and Reader
 * must walk the fields in exactly the same order, so any new field has to be added at the same
 * place in encode and decodeFull. A null value and an empty one both encode to zero or an empty
 * string, and decoding turns them back into null.
 */
package com.telletia.nfc.codec

import java.io.ByteArrayOutputStream

/**
 * CFR v4 compact binary codec (encode / decode).
 */
object CfrCodec {

    const val MAGIC = 0xCF
    const val VERSION = 4
    /**
     * decode accepts versions MIN_VERSION through VERSION, while encode always writes VERSION.
     */
    private const val MIN_VERSION = 3

    const val FLAG_HAS_FREETEXT = 0x01
    const val FLAG_HAS_DEALER = 0x02
    const val FLAG_HAS_ENDUSER = 0x04
    const val FLAG_HAS_NOTES = 0x08
    const val FLAG_URI_POINTER = 0x10
    const val FLAG_HAS_PRICE_ENC = 0x20

    /**
     * Code lookup book. 0 = unset, 1..n = 1-based index into the field's array.
     */
    interface CodeBook {
        /**
         * Returns 0 when the code cannot be found, so an unknown code is written as "unset" and
         * comes back from fromIndex as null.
         */
        fun toIndex(field: String, code: String?): Int
        fun fromIndex(field: String, index: Int): String?
    }

    class CfrException(message: String) : Exception(message)

    /** Result of [decodeFull]: the record, the raw priceEnc bytes, and the catalog version. */
    data class DecodeResult(
        val record: ClearFlowRecord,
        val priceEnc: ByteArray?,
        val catalogVersion: Int = 0,
    )

    data class EncodeOptions(
        /** Sets FLAG_URI_POINTER in the flags byte. */
        val uriPointer: Boolean = false,
        /** Extra flag bits OR-ed into the flags byte (e.g. FLAG_HAS_PRICE_ENC). */
        val extraFlags: Int = 0,
        /** Pre-encrypted price bytes to embed; sets FLAG_HAS_PRICE_ENC. */
        val priceEnc: ByteArray? = null,
        /** Code-book version written to the tag. */
        val catalogVersion: Int = 0,
    )

    /**
     * Encode a record into a CFR buffer. Optional text blocks are written only
     * when non-empty; extra flag bits can be supplied through extraFlags.
     */
    fun encode(rec: ClearFlowRecord, book: CodeBook, opts: EncodeOptions = EncodeOptions()): ByteArray {
        var flags = opts.extraFlags
        if (!rec.installLocation.isNullOrEmpty()) flags = flags or FLAG_HAS_FREETEXT
        if (!rec.dealerName.isNullOrEmpty()) flags = flags or FLAG_HAS_DEALER
        if (!rec.endUserName.isNullOrEmpty()) flags = flags or FLAG_HAS_ENDUSER
        if (!rec.notes.isNullOrEmpty()) flags = flags or FLAG_HAS_NOTES
        if (opts.uriPointer) flags = flags or FLAG_URI_POINTER
        /**
         * An empty priceEnc array is treated as absent, so no zero-length price block is written.
         */
        if (opts.priceEnc != null && opts.priceEnc.isNotEmpty()) flags = flags or FLAG_HAS_PRICE_ENC

        val w = Writer()
        w.u8(MAGIC)
        w.u8(VERSION)
        w.u8(flags)
        /**
         * The id must hold 32 hex digits once dashes are removed; see uuidToBytes.
         */
        w.raw(uuidToBytes(rec.clientRecordId))
        w.varint(opts.catalogVersion)             // code-book version this tag was built against

        // coded fields
        w.varint(book.toIndex("BRAND", rec.brandCode))
        w.varint(book.toIndex("TYPE", rec.typeCode))
        w.varint(book.toIndex("SERIES", rec.seriesCode))
        w.varint(book.toIndex("MODEL", rec.modelCode))
        w.varint(book.toIndex("INSTALLER", rec.installerCode))
        w.varint(book.toIndex("MANUFACTURER", rec.manufacturerCode))
        w.varint(book.toIndex("STYLE", rec.styleCode))

        /**
         * Each of these strings has a one-byte length prefix, so anything 256 UTF-8 bytes or
         * longer throws CfrException.
         */
        w.str(rec.serialNumber, 1)
        w.str(rec.suffix, 1)
        w.str(rec.power, 1)

        w.u24(packDate(rec.productionDate))
        w.u24(packDate(rec.factoryOutDate))
        w.u24(packDate(rec.installDate))
        /**
         * Zero stands for "no warranty given" and decodes back to null.
         */
        w.u16(rec.warrantyMonths ?: 0)

        if ((flags and FLAG_HAS_FREETEXT) != 0) w.str(rec.installLocation, 1)
        if ((flags and FLAG_HAS_DEALER) != 0) w.str(rec.dealerName, 1)
        if ((flags and FLAG_HAS_ENDUSER) != 0) w.str(rec.endUserName, 1)
        /**
         * Notes are the only text with a two-byte length prefix, which allows up to 65535 bytes.
         */
        if ((flags and FLAG_HAS_NOTES) != 0) w.str(rec.notes, 2)
        val pe = opts.priceEnc
        if ((flags and FLAG_HAS_PRICE_ENC) != 0 && pe != null) {
            w.u8(pe.size)
            w.raw(pe)
        }

        val body = w.toByteArray()
        val crc = crc16(body)
        /**
         * The CRC covers everything before it and is appended low byte first; decodeFull reads it
         * back in the same order.
         */
        return body + byteArrayOf((crc and 0xFF).toByte(), ((crc shr 8) and 0xFF).toByte())
    }

    /**
     * Decode a CFR buffer (strict CRC16).
     * Throws CfrException on bad magic/CRC/truncation.
     */
    fun decode(buf: ByteArray, book: CodeBook): ClearFlowRecord = decodeFull(buf, book).record

    /** Like [decode] but also returns the raw priceEnc bytes (if present). */
    fun decodeFull(buf: ByteArray, book: CodeBook): DecodeResult {
        // Five bytes is the least a buffer can hold: magic, version, flags and the two CRC bytes.
        // The CRC check comes before any parsing, so a corrupted buffer is rejected as a whole.
        if (buf.size < 5) throw CfrException("CFR too short")
        val stored = (buf[buf.size - 2].toInt() and 0xFF) or
            ((buf[buf.size - 1].toInt() and 0xFF) shl 8)
        val calc = crc16(buf.copyOfRange(0, buf.size - 2))
        if (stored != calc) throw CfrException("CFR CRC mismatch")

        val r = Reader(buf)
        if (r.u8() != MAGIC) throw CfrException("bad CFR magic")
        val version = r.u8()
        if (version < MIN_VERSION || version > VERSION) throw CfrException("unsupported CFR version")
        val flags = r.u8()
        val clientRecordId = bytesToUuid(ByteArray(16) { r.u8().toByte() })

        // The catalog version slot is read for every supported version, so the coded fields that
        // follow line up in both version 3 and version 4 buffers.
        val catalogVersion = r.varint()           // catalogVersion slot (always present)

        val brandCode = book.fromIndex("BRAND", r.varint())
        val typeCode = book.fromIndex("TYPE", r.varint())
        val seriesCode = book.fromIndex("SERIES", r.varint())
        val modelCode = book.fromIndex("MODEL", r.varint())
        val installerCode = book.fromIndex("INSTALLER", r.varint())
        val manufacturerCode = book.fromIndex("MANUFACTURER", r.varint())
        // STYLE exists only from version 4 on. For version 3 no varint is consumed here, which
        // keeps the string fields aligned.
        val styleCode: String? = if (version >= 4) book.fromIndex("STYLE", r.varint()) else null

        // Empty strings become null, mirroring encode, which writes null as a zero-length string.
        val serialNumber = r.str(1).ifEmpty { null }
        val suffix = r.str(1).ifEmpty { null }
        val power = r.str(1).ifEmpty { null }

        val productionDate = unpackDate(r.u24())
        val factoryOutDate = unpackDate(r.u24())
        val installDate = unpackDate(r.u24())
        val warrantyMonths = r.u16().let { if (it == 0) null else it }

        var freeText: String? = null
        var dealerName: String? = null
        var endUserName: String? = null
        var notes: String? = null
        // Each optional block is read only when its flag bit is set, in the same order encode
        // wrote them.
        if ((flags and FLAG_HAS_FREETEXT) != 0) freeText = r.str(1).ifEmpty { null }
        if ((flags and FLAG_HAS_DEALER) != 0) dealerName = r.str(1).ifEmpty { null }
        if ((flags and FLAG_HAS_ENDUSER) != 0) endUserName = r.str(1).ifEmpty { null }
        if ((flags and FLAG_HAS_NOTES) != 0) notes = r.str(2).ifEmpty { null }
        var priceEnc: ByteArray? = null
        if ((flags and FLAG_HAS_PRICE_ENC) != 0) {
            val plen = r.u8()
            priceEnc = r.bytes(plen)   // encrypted bytes
        }

        val record = ClearFlowRecord(
            clientRecordId = clientRecordId,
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
            installLocation = freeText,
            warrantyMonths = warrantyMonths,
            dealerName = dealerName,
            endUserName = endUserName,
            notes = notes,
        )
        return DecodeResult(record, priceEnc, catalogVersion)
    }

    // --- date packing (days since 2000-01-01 + 1; 0 = null) ------------------

    private const val DAYS_1970_TO_2000 = 10957L

    /**
     * A missing or malformed date, for example "2020-13" with only two parts, is caught and packed
     * as 0, the same value as null. A date whose daysFromCivil equals DAYS_1970_TO_2000 packs to
     * 1.
     */
    private fun packDate(d: String?): Int {
        if (d.isNullOrEmpty()) return 0
        return try {
            val p = d.split("-")
            val days1970 = CivilDate.daysFromCivil(p[0].toInt(), p[1].toInt(), p[2].toInt())
            (days1970 - DAYS_1970_TO_2000 + 1).toInt()
        } catch (_: Exception) {
            0
        }
    }

    private fun unpackDate(v: Int): String? {
        if (v == 0) return null
        // Reverses packDate: v=1 gives back the civil date for day DAYS_1970_TO_2000.
        val (y, m, day) = CivilDate.civilFromDays(v - 1 + DAYS_1970_TO_2000)
        return "%04d-%02d-%02d".format(y, m, day)
    }

    // --- CRC16/CCITT-FALSE (init 0xFFFF, poly 0x1021) -------------------------

    fun crc16(bytes: ByteArray): Int {
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                // Shifts the register left one bit at a time and XORs in the polynomial whenever
                // the top bit falls out. Masking with 0xFFFF keeps it at 16 bits.
                crc = if ((crc and 0x8000) != 0) ((crc shl 1) xor 0x1021) and 0xFFFF else (crc shl 1) and 0xFFFF
            }
        }
        return crc and 0xFFFF
    }

    // --- UUID byte packing ----------------------------------------------------

    fun uuidToBytes(uuid: String): ByteArray {
        val hex = uuid.replace("-", "")
        // Each pair of hex digits becomes one byte. Fewer than 32 digits makes substring throw,
        // and a non-hex digit makes toInt throw.
        return ByteArray(16) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
    }

    fun bytesToUuid(b: ByteArray): String {
        // Only the first 16 bytes are used, shown as lowercase hex in 8-4-4-4-12 groups.
        val h = b.copyOfRange(0, 16).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}"
    }

    // --- array-backed CodeBook ------------------------------------------------

    /** 0 = unset, 1..n = 1-based index into the given array. */
    class ArrayCodeBook(private val codes: Map<String, List<String>>) : CodeBook {
        override fun toIndex(field: String, code: String?): Int {
            if (code.isNullOrEmpty()) return 0
            // Indexes are 1-based. With BRAND=["A","B"], "B" maps to 2 and "C" maps to 0.
            val i = codes[field]?.indexOf(code) ?: -1
            return if (i >= 0) i + 1 else 0
        }

        override fun fromIndex(field: String, index: Int): String? {
            if (index <= 0) return null
            // An index past the end of the list, or a field the book does not contain, gives null
            // instead of throwing.
            return codes[field]?.getOrNull(index - 1)
        }
    }

    // --- byte writer (growable) -----------------------------------------------

    private class Writer {
        private val out = ByteArrayOutputStream()
        fun u8(v: Int) {
            out.write(v and 0xFF)
        }

        /**
         * Multi-byte integers are little-endian; only the low 16 or 24 bits of v are kept.
         */
        fun u16(v: Int) {
            out.write(v and 0xFF)
            out.write((v shr 8) and 0xFF)
        }

        fun u24(v: Int) {
            out.write(v and 0xFF)
            out.write((v shr 8) and 0xFF)
            out.write((v shr 16) and 0xFF)
        }

        fun varint(value: Int) {
            var n = value
            // Writes 7 bits per byte, with the high bit marking that more bytes follow. For 300
            // this writes 0xAC, then 0x02. Because ushr fills with zeros, a negative value still
            // ends after five bytes.
            while ((n and 0x7F.inv()) != 0) {
                out.write((n and 0x7F) or 0x80)
                n = n ushr 7
            }
            out.write(n)
        }

        fun raw(b: ByteArray) = out.write(b)
        fun str(s: String?, lenBytes: Int) {
            val enc = (s ?: "").toByteArray(Charsets.UTF_8)
            // The check runs before anything is written: with lenBytes=1, 255 bytes is allowed and
            // 256 throws.
            if (enc.size >= 1 shl (8 * lenBytes)) throw CfrException("CFR field too long: ${enc.size} bytes")
            if (lenBytes == 1) u8(enc.size) else u16(enc.size)
            out.write(enc)
        }

        fun toByteArray(): ByteArray = out.toByteArray()
    }

    // --- byte reader ---------------------------------------------------------

    private class Reader(private val buf: ByteArray) {
        private var pos = 0
        private fun need(n: Int) {
            // Every read checks bounds first, so a short buffer throws CfrException instead of an
            // index error.
            if (pos + n > buf.size) throw CfrException("CFR truncated")
        }

        fun u8(): Int {
            need(1); return buf[pos++].toInt() and 0xFF
        }

        fun u16(): Int = u8() or (u8() shl 8)
        fun u24(): Int = u8() or (u8() shl 8) or (u8() shl 16)
        fun varint(): Int {
            var shift = 0
            var result = 0
            var count = 0
            while (true) {
                // At most five bytes are accepted, enough for 32 bits; a longer run of
                // continuation bytes is rejected instead of looping on.
                if (++count > 5) throw CfrException("CFR varint overflow")
                val b = u8()
                result = result or ((b and 0x7F) shl shift)
                shift += 7
                if ((b and 0x80) == 0) break
            }
            return result
        }

        fun str(lenBytes: Int): String {
            val len = if (lenBytes == 1) u8() else u16()
            // The whole declared length must be present before the bytes are decoded as UTF-8.
            need(len)
            val s = String(buf, pos, len, Charsets.UTF_8)
            pos += len
            return s
        }

        fun bytes(len: Int): ByteArray {
            need(len)
            val out = buf.copyOfRange(pos, pos + len)
            pos += len
            return out
        }
    }
}
