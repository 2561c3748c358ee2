/*
 * Reads and changes Mifare Classic tags through Android's MifareClassic tech. Every public
 * operation opens its own connection via session, which connects, runs the block and always
 * closes. Calls are therefore independent, and each one authenticates the sectors it touches
 * again. readAllSectors probes every sector with the given keys and reports which key and slot
 * opened it. writeBlock and lockSectorReadOnly authenticate one sector and throw IOException when
 * the key is rejected.
 */
package com.telletia.nfc.nfc

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import java.io.IOException

/**
 * Mifare Classic sector/block access over [MifareClassic]: authenticate each sector with key A or
 * B, read and write 16-byte blocks, and freeze a sector to read-only.
 */
class MifareClassicIo(private val tag: Tag) {

    /** One sector as read: [authKeyType] is "A" or "B", or null when no key opened it. */
    data class SectorDump(
        val sector: Int,
        val firstBlock: Int,
        val authKeyType: String?,
        val keyHex: String?,
        val blocksHex: List<String>,
    )

    /**
     * Throws IOException when the tag has no Mifare Classic tech; a failure in close is swallowed
     * so it cannot hide the block's own result or exception.
     */
    private fun <T> session(block: (MifareClassic) -> T): T {
        val mc = MifareClassic.get(tag) ?: throw IOException("不是 Mifare Classic 标签")
        mc.connect()
        try {
            return block(mc)
        } finally {
            runCatching { mc.close() }
        }
    }

    /**
     * Authenticates one sector with the chosen key slot; false means the key was rejected.
     */
    private fun MifareClassic.auth(sector: Int, key: ByteArray, useKeyB: Boolean): Boolean =
        if (useKeyB) authenticateSectorWithKeyB(sector, key) else authenticateSectorWithKeyA(sector, key)

    /** Reads every sector, trying each key as A, then as B; the factory key when [keys] is empty. */
    fun readAllSectors(keys: List<ByteArray>): List<SectorDump> = session { mc ->
        val tryKeys = keys.ifEmpty { listOf(MifareClassic.KEY_DEFAULT) }
        (0 until mc.sectorCount).map { s ->
            val first = mc.sectorToBlock(s)
            // Each key is tried as A and then as B before moving to the next key, and the first
            // success wins. With keys [k1, k2] the order is k1/A, k1/B, k2/A, k2/B.
            val opened = tryKeys.firstNotNullOfOrNull { k ->
                when {
                    mc.auth(s, k, false) -> "A" to k
                    mc.auth(s, k, true) -> "B" to k
                    else -> null
                }
            }
            // A sector that no key opened gets an empty block list. An opened sector lists every
            // block, with "??" for a block whose read threw, so the list length still equals the
            // sector's block count.
            val blocks = if (opened == null) emptyList() else
                (first until first + mc.getBlockCountInSector(s)).map { b ->
                    runCatching { mc.readBlock(b).toHex() }.getOrDefault("??")
                }
            // The key that opened the sector is reported as hex with spaces removed.
            SectorDump(s, first, opened?.first, opened?.second?.toHex()?.replace(" ", ""), blocks)
        }
    }

    /** Writes 16 bytes to [block] after authenticating its sector with [key]. */
    fun writeBlock(block: Int, data: ByteArray, key: ByteArray, useKeyB: Boolean) {
        // Checked before connecting, so wrongly sized data never reaches the tag.
        require(data.size == 16) { "块数据必须为 16 字节" }
        session { mc ->
            val sector = mc.blockToSector(block)
            // Authentication works per sector, so the block number is mapped to its sector first.
            if (!mc.auth(sector, key, useKeyB)) throw IOException("扇区 $sector 密钥认证失败")
            mc.writeBlock(block, data)
        }
    }

    /**
     * Rewrites the sector trailer's access bits so that the data blocks can be read but never
     * written again, and the trailer itself is frozen; both keys stay as they are.
     */
    fun lockSectorReadOnly(sector: Int, key: ByteArray, useKeyB: Boolean) = session { mc ->
        if (!mc.auth(sector, key, useKeyB)) throw IOException("扇区 $sector 密钥认证失败")
        // The trailer is the last block of the sector. Small sectors have 4 blocks and the large
        // sectors of a 4K tag have 16, hence the first block plus the count minus 1.
        val trailerBlock = mc.sectorToBlock(sector) + mc.getBlockCountInSector(sector) - 1
        val trailer = mc.readBlock(trailerBlock)
        // Key A never reads back; key B does where the current access bits allow it.
        val keyA = if (useKeyB) trailer.copyOfRange(0, 6) else key
        val keyB = if (useKeyB) key else trailer.copyOfRange(10, 16)
        // The trailer holds key A in bytes 0–5, the access bits in 6–8, byte 9, and key B in
        // 10–15. Byte 9 is carried over, giving 6 + 3 + 1 + 6 = 16 bytes.
        val out = keyA + READ_ONLY_ACCESS + trailer[9] + keyB
        mc.writeBlock(trailerBlock, out)
    }

    companion object {
        /** Data blocks C1C2C3 = 010 (read with A or B, never written), trailer 110 (frozen). */
        private val READ_ONLY_ACCESS = byteArrayOf(0x07, 0x8F.toByte(), 0x0F)

        /** The 6-byte key for exactly 12 hex digits (spaces ignored), else null. */
        fun parseKey(hex: String): ByteArray? = hexBytes(hex, 6)
    }
}
