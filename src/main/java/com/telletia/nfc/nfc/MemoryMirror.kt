/*
 * Configures mirroring by reading the chip's CFG0 page, setting the mode and byte fields of byte 0
 * and the page in byte 2, and writing the page back. disable is configure with NONE.
 */
package com.telletia.nfc.nfc

import java.io.IOException

/**
 * 内存镜像（UID / NFC 计数器）。镜像模式：0=不镜像，1=仅UID，2=仅计数器，3=UID+计数器。
 */
class MemoryMirror(private val commands: NtagCommands, private val chip: ChipType) {

    enum class Mode(val bits: Int) {
        NONE(0),
        UID(1),
        COUNTER(2),
        UID_AND_COUNTER(3)
    }

    /** 配置镜像：CFG0 字节 0 位 7:6 镜像类型，位 5:4 镜像字节，位 3:0 保留原值；字节 2 为镜像页。 */
    @Throws(IOException::class)
    fun configure(mode: Mode, mirrorPage: Int, mirrorByte: Int) {
        require(mirrorByte in 0..3) { "MIRROR_BYTE must be 0..3" }
        val cfg0 = commands.readPage(chip.cfg0Page)
        val b0 = cfg0[0].toInt() and 0xFF
        // The low nibble of byte 0 is kept. For example, UID_AND_COUNTER with mirrorByte 2 over
        // 0x05 gives 0xC0 | 0x20 | 0x05 = 0xE5.
        cfg0[0] = (
            (b0 and 0x0F) or
                (mode.bits shl 6) or
                (mirrorByte shl 4)
            ).toByte()
        cfg0[2] = mirrorPage.toByte() // CFG0.MIRROR_PAGE
        commands.write(chip.cfg0Page, cfg0)
    }

    @Throws(IOException::class)
    fun disable() = configure(Mode.NONE, 0, 0)

}
