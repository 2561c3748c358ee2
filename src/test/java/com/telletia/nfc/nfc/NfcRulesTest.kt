/*
 * Unit tests for the NFC rules: mapping GET_VERSION answers to a ChipType, planning and decoding
 * NTAG lock bits, the lock description text, and parsing of MIFARE Classic keys.
 */
package com.telletia.nfc.nfc

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class NfcRulesTest {
    /**
     * An 8-byte GET_VERSION answer where only byte 6, the storage size, varies; 0x0F, 0x11 and
     * 0x13 stand for NTAG213, 215 and 216.
     */
    private fun version(b6: Int) = byteArrayOf(0, 4, 4, 2, 1, 0, b6.toByte(), 3)

    @Test
    fun chipTypeFromVersionBytes() {
        assertEquals(ChipType.NTAG213, ChipType.fromVersion(version(0x0F)))
        assertEquals(ChipType.NTAG215, ChipType.fromVersion(version(0x11)))
        assertEquals(ChipType.NTAG216, ChipType.fromVersion(version(0x13)))
        assertNull(ChipType.fromVersion(version(0x12)))
        // A 7-byte answer is rejected even though its size byte is valid.
        assertNull(ChipType.fromVersion(version(0x0F).copyOf(7)))
    }

    @Test
    fun lockPlansFollowTheChipsLockLayout() {
        // The requested start page 2 comes back as locked start 3.
        val r = LockConfig.planLockRange(ChipType.NTAG213, 2, 19)
        assertArrayEquals(byteArrayOf(0xF8.toByte(), 0xFF.toByte()), r.staticMask)    // pages 3..15
        assertArrayEquals(byteArrayOf(0x03, 0, 0, 0), r.dynamicMask)                   // 16..19 = 2 blocks of 2
        assertEquals(3..19, r.lockedStart..r.lockedEnd)

        val p = LockConfig.planPartitionLock(ChipType.NTAG215, 40)
        assertEquals(32, p.effectiveStart)                                              // down to a 16-page block
        assertEquals(129, p.effectiveEnd)
        assertArrayEquals(byteArrayOf(0xFE.toByte(), 0, 0, 0), p.mask)                  // blocks 1..7
        // NTAG210 has no partition lock plan and is rejected.
        assertThrows(IllegalArgumentException::class.java) { LockConfig.planPartitionLock(ChipType.NTAG210, 4) }
    }

    @Test
    fun lockedPagesDecodeAndDescribe() {
        // Traced: static byte 0x18 sets bits 3 and 4 (pages 3 and 4), and byte 0x01 locks page 8.
        // Dynamic bit 7 of the first byte locks the 2-page group 30..31.
        val locked = LockConfig.decodeLockedPages(ChipType.NTAG213, byteArrayOf(0x18, 0x01), byteArrayOf(0x80.toByte(), 0, 0, 0))
        assertEquals(listOf(3..4, 8..8, 30..31), locked)
        assertEquals("🔓 未锁定（全部用户页可写）", LockConfig.describeLock(ChipType.NTAG213, emptyList()))
        // All lock bits set, with the third dynamic byte left at 0, reads as the whole card being
        // read-only.
        val all = LockConfig.decodeLockedPages(ChipType.NTAG213, byteArrayOf(-1, -1), byteArrayOf(-1, -1, -1, 0))
        assertEquals("🔒 整卡只读（全部用户页 0x04–0x27 已永久锁定）", LockConfig.describeLock(ChipType.NTAG213, all))
    }

    @Test
    fun classicKeysAreTwelveHexDigits() {
        assertArrayEquals(byteArrayOf(-1, -1, -1, -1, -1, -1), MifareClassicIo.parseKey("FF FF FF FF FF FF"))
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 0xA1.toByte(), 0xA2.toByte(), 0xA3.toByte(), 0xA4.toByte(), 0xA5.toByte()), MifareClassicIo.parseKey("a0a1a2a3a4a5"))
        // Ten digits are too few, and a non-hex digit also gives null.
        assertNull(MifareClassicIo.parseKey("FFFFFFFFFF"))
        assertNull(MifareClassicIo.parseKey("GGFFFFFFFFFF"))
    }
}
