/*
 * Unit-tests the CFR binary codec and the record envelope without starting the app.
 * CfrCodec.encode packs a record against a code book that lists the allowed codes for each coded
 * field, and decode reverses it. Decoding checks the version byte and a 2-byte CRC at the end,
 * which the tests recompute with crc16 after editing bytes. The envelope tests build encrypted
 * blobs with BackendStub and open the record and price parts with RecordCrypto, each with its own
 * password.
 */
package com.telletia.nfc.codec

import com.telletia.nfc.stubs.BackendStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CodecRulesTest {
    /**
     * Coded fields are resolved through this book on both encode and decode.
     */
    private val book = CfrCodec.ArrayCodeBook(mapOf("BRAND" to listOf("MS", "AQ"), "MODEL" to listOf("P1-400"), "STYLE" to listOf("WHT")))
    /**
     * Every field is set, so the round trip covers each slot.
     */
    private val record = ClearFlowRecord(
        "0f8fad5b-d9cb-469f-a165-70867728950e", brandCode = "AQ", modelCode = "P1-400", styleCode = "WHT",
        serialNumber = "SN-1", suffix = "A", power = "220V", productionDate = "2024-02-29", factoryOutDate = "2000-01-01",
        installDate = "2026-12-15", installLocation = "厨房", warrantyMonths = 24, dealerName = "东区", endUserName = "王先生", notes = "备注",
    )

    @Test
    fun cfrRoundTripKeepsFieldsPriceAndCatalogVersion() {
        val price = byteArrayOf(1, 2, 3)
        val buf = CfrCodec.encode(record, book, CfrCodec.EncodeOptions(priceEnc = price, catalogVersion = 7))
        val r = CfrCodec.decodeFull(buf, book)
        assertEquals(record, r.record)
        assertArrayEquals(price, r.priceEnc)
        assertEquals(7, r.catalogVersion)
        // a code missing from the book decodes as unset; an empty record keeps nulls
        assertNull(CfrCodec.decode(CfrCodec.encode(record.copy(brandCode = "ZZ"), book), book).brandCode)
        assertEquals(ClearFlowRecord(record.clientRecordId), CfrCodec.decode(CfrCodec.encode(ClearFlowRecord(record.clientRecordId), book), book))
    }

    @Test
    fun cfrRejectsCorruptTruncatedAndUnknownVersions() {
        val buf = CfrCodec.encode(record, book)
        // Flipping one bit inside the body breaks the CRC check.
        val flipped = buf.copyOf().also { it[20] = (it[20].toInt() xor 1).toByte() }
        assertEquals("CFR CRC mismatch", assertThrows(CfrCodec.CfrException::class.java) { CfrCodec.decode(flipped, book) }.message)
        // Four bytes are too short to hold a record.
        assertThrows(CfrCodec.CfrException::class.java) { CfrCodec.decode(buf.copyOf(4), book) }
        // a body cut short but with a valid CRC
        val cut = buf.copyOf(30).let { b -> val c = CfrCodec.crc16(b); b + byteArrayOf(c.toByte(), (c shr 8).toByte()) }
        // The CRC passes, so the failure comes from reading past the short body, and any exception
        // type is accepted.
        assertThrows(Exception::class.java) { CfrCodec.decode(cut, book) }
        // Drops the old CRC, sets the version byte at index 1 to 9 and appends a fresh CRC, low
        // byte first, so only the version check can fail.
        val v9 = buf.copyOf(buf.size - 2).also { it[1] = 9 }.let { b -> val c = CfrCodec.crc16(b); b + byteArrayOf(c.toByte(), (c shr 8).toByte()) }
        assertEquals("unsupported CFR version", assertThrows(CfrCodec.CfrException::class.java) { CfrCodec.decode(v9, book) }.message)
    }

    @Test
    fun cfrVersion3HasNoStyleSlot() {
        val v4 = CfrCodec.encode(record, book)
        // v3 = the v4 body without the STYLE varint (the byte after the six coded fields)
        val styleAt = 3 + 16 + 1 + 6
        // The old 2-byte CRC is cut off, and the version byte is set to 3 before a new CRC is
        // appended.
        val body = (v4.copyOfRange(0, styleAt) + v4.copyOfRange(styleAt + 1, v4.size - 2)).also { it[1] = 3 }
        val c = CfrCodec.crc16(body)
        val r = CfrCodec.decode(body + byteArrayOf(c.toByte(), (c shr 8).toByte()), book)
        // A version 3 body has no style slot, so styleCode stays null while the later fields still
        // decode in place.
        assertNull(r.styleCode)
        assertEquals("SN-1", r.serialNumber)
        assertEquals("2024-02-29", r.productionDate)
        // a date that does not parse is dropped rather than corrupting the record
        assertNull(CfrCodec.decode(CfrCodec.encode(record.copy(installDate = "明天"), book), book).installDate)
    }

    @Test
    fun envelopeOpensWithTheRightPasswordsOnly() {
        // An envelope with sale and final prices and a currency.
        val blob = BackendStub().envelope(record.copy(salePrice = 12345, finalPrice = 9900, currency = "CNY"))
        assertTrue(RecordCrypto.isEnvelope(blob))
        assertTrue(RecordCrypto.envelopeHasPrice(blob))
        val opened = RecordCrypto.decryptOffline(blob, "master-secret")!!
        assertEquals(record.copy(currency = "CNY"), opened)      // prices travel only in the price block
        // The password check is case-sensitive: changing one letter's case returns null.
        assertNull(RecordCrypto.decryptOffline(blob, "master-secreT"))
        assertEquals(RecordCrypto.PriceData(12345, 9900, "CNY"), RecordCrypto.decryptPriceOffline(blob, "price-secret"))
        // The master password does not open the price block.
        assertNull(RecordCrypto.decryptPriceOffline(blob, "master-secret"))

        val noPrice = BackendStub().envelope(record)
        assertFalse(RecordCrypto.envelopeHasPrice(noPrice))
        // Without prices there is no price block to open, even with the price password.
        assertNull(RecordCrypto.decryptPriceOffline(noPrice, "price-secret"))
        assertEquals(record, RecordCrypto.decryptOffline(noPrice, "master-secret"))
        assertFalse(RecordCrypto.isEnvelope(ByteArray(80)))
    }
}
