/*
 * Describes each supported chip's memory layout and capability flags, and identifies a chip from
 * an Android Tag or a GET_VERSION response. The config, password and pack page addresses are all
 * derived from lastPage, and every capability flag is derived from family. As a result, MIFARE
 * Classic entries carry zero page geometry and false NTAG flags. specLines turns a spec into
 * label/value pairs for display, with one branch for NDEF-only chips and one for NTAG. The
 * companion functions map display names, enum names, tag tech lists and version bytes back to
 * entries.
 */
package com.telletia.nfc.nfc

import android.nfc.Tag
import android.nfc.tech.MifareClassic

/**
 * Per-chip physical spec.
 *  - userPageStart / userPageEnd: start/end page of user memory
 *  - cfg0Page / cfg1Page = lastPage - 3 / lastPage - 2
 *  - pwdPage / packPage  = lastPage - 1 / lastPage
 *  - ccSizeCode: userBytes / 8
 *
 * MIFARE Classic chips are NDEF-only; the NTAG-specific flags are false for them.
 */
enum class ChipType(
    val displayName: String,
    val userBytes: Int,
    val userPageStart: Int,
    val userPageEnd: Int,
    val lastPage: Int,
    val family: ChipFamily,
) {
    NTAG210("NTAG210", 48, 4, 15, 19, ChipFamily.NTAG),
    NTAG212("NTAG212", 128, 4, 35, 40, ChipFamily.NTAG),
    /**
     * Worked example: lastPage 44 gives 45 total pages, CFG0 0x29, CFG1 0x2A, PWD 0x2B, PACK 0x2C,
     * and a CC size code of 144 / 8 = 18 (0x12).
     */
    NTAG213("NTAG213", 144, 4, 39, 44, ChipFamily.NTAG),
    NTAG215("NTAG215", 504, 4, 129, 134, ChipFamily.NTAG),
    NTAG216("NTAG216", 888, 4, 225, 230, ChipFamily.NTAG),
    // MIFARE Classic: no page geometry (userPageStart/End/lastPage 0).
    MIFARE_CLASSIC_1K("Mifare Classic 1K", 716, 0, 0, 0, ChipFamily.MIFARE_CLASSIC),
    MIFARE_CLASSIC_4K("Mifare Classic 4K", 3356, 0, 0, 0, ChipFamily.MIFARE_CLASSIC);

    val ndefOnly: Boolean get() = family == ChipFamily.MIFARE_CLASSIC
    val supportsNtagLowLevel: Boolean get() = family == ChipFamily.NTAG
    val supportsSectorIo: Boolean get() = family == ChipFamily.MIFARE_CLASSIC
    val supportsPasswordAuth: Boolean get() = family == ChipFamily.NTAG
    val supportsCounter: Boolean get() = family == ChipFamily.NTAG
    val supportsMirror: Boolean get() = family == ChipFamily.NTAG
    val supportsOriginalitySignature: Boolean get() = family == ChipFamily.NTAG

    /**
     * These addresses are only meaningful for NTAG entries, because lastPage 0 makes them negative
     * for MIFARE Classic.
     */
    val cfg0Page: Int get() = lastPage - 3
    val cfg1Page: Int get() = lastPage - 2
    val pwdPage:  Int get() = lastPage - 1
    val packPage: Int get() = lastPage

    /**
     * NTAG210 is an NTAG chip but is treated as having static locks only.
     */
    val hasDynamicLock: Boolean get() = !ndefOnly && this != NTAG210
    /**
     * The value 0 means there is no dynamic lock page, matching hasDynamicLock being false.
     */
    val dynamicLockPage: Int get() = when (this) {
        NTAG210, MIFARE_CLASSIC_1K, MIFARE_CLASSIC_4K -> 0
        NTAG212 -> 36; NTAG213 -> 40; NTAG215 -> 130; NTAG216 -> 226
    }
    val totalPages: Int get() = lastPage + 1

    val lockGranularityPages: Int get() = when (this) {
        NTAG210, MIFARE_CLASSIC_1K, MIFARE_CLASSIC_4K -> 0
        NTAG212 -> 4; NTAG213 -> 2; NTAG215, NTAG216 -> 16
    }

    /**
     * For example, NTAG215 gives 504 / 8 = 63, which is 0x3F.
     */
    val ccSizeCode: Int get() = userBytes / 8

    fun specLines(): List<Pair<String, String>> {
        if (ndefOnly) {
            // The NDEF-only branch reports a sector count instead of page addresses: 40 for the 4K
            // chip and 16 otherwise.
            val sectors = if (this == MIFARE_CLASSIC_4K) 40 else 16
            return listOf(
                "型号" to displayName,
                "NDEF 可用容量" to "约 $userBytes 字节（实际以标签 CC 为准）",
                "结构" to "$sectors 个扇区 · 每块 16 字节（Crypto1 密钥）",
                "兼容性" to "仅安卓 App，且需手机 NFC 支持 Mifare Classic",
                "支持功能" to "仅 NDEF 读写（不支持 NTAG 专有命令：GET_VERSION/签名/计数器/FAST_READ/密码）",
            )
        }
        // For example, NTAG216 yields 0x04–0xE1.
        val userRange = "0x%02X–0x%02X".format(userPageStart, userPageEnd)
        val cfgPages  = "0x%02X / 0x%02X".format(cfg0Page, cfg1Page)
        val pwdPacks  = "0x%02X / 0x%02X".format(pwdPage, packPage)
        val dynLock   = if (hasDynamicLock) "0x%02X（粒度 %d 页）".format(dynamicLockPage, lockGranularityPages) else "无（仅静态锁）"
        val ccCm      = "0x%02X".format(ccSizeCode)
        return listOf(
            "型号" to displayName,
            "用户容量" to "$userBytes 字节",
            "总页数" to "$totalPages 页（每页 4 字节）",
            "用户页范围" to userRange,
            "配置页 CFG0/CFG1" to cfgPages,
            "密码页 PWD/PACK" to pwdPacks,
            "动态锁页" to dynLock,
            "CC 容量码" to ccCm,
            "支持功能" to "GET_VERSION · READ/WRITE · FAST_READ · 计数器 · 原厂签名 · PWD_AUTH · 镜像",
        )
    }

    companion object {
        fun byName(name: String?): ChipType? =
            entries.firstOrNull { it.displayName == name }

        /**
         * Unlike byName, this accepts either the enum name or the display name and always returns
         * the enum name; null or unknown input yields null.
         */
        fun canonicalOrNull(value: String?): String? =
            entries.firstOrNull { it.name == value || it.displayName == value }?.name

        fun fromTag(tag: Tag): ChipType? {
            // Any tag that does not list the MifareClassic tech returns null here, so NTAG tags
            // must be identified through fromVersion.
            if ("android.nfc.tech.MifareClassic" !in tag.techList) return null
            // If get throws or returns null, the size falls back to 1024 and the chip is classed
            // as 1K; only sizes above 1024 map to 4K.
            val size = runCatching { MifareClassic.get(tag)?.size }.getOrNull() ?: 1024
            return if (size > 1024) MIFARE_CLASSIC_4K else MIFARE_CLASSIC_1K
        }

        // Maps byte 6 of a GET_VERSION response to the NTAG variant.
        fun fromVersion(version: ByteArray): ChipType? {
            // At least 8 bytes are required, byte 6 is read as unsigned, and any code not listed
            // maps to null.
            if (version.size < 8) return null
            return when (version[6].toInt() and 0xFF) {
                0x0B -> NTAG210
                0x0E -> NTAG212
                0x0F -> NTAG213
                0x11 -> NTAG215
                0x13 -> NTAG216
                else -> null
            }
        }
    }
}
