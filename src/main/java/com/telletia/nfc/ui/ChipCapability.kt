/*
 * Each constant is one chip feature that an operation may depend on, with the Chinese text shown
 * to the user.
 */
package com.telletia.nfc.ui

/** What an operation needs of the tapped chip; [label] names the chips that have it. */
enum class ChipCapability(val label: String) {
    NTAG_LOW_LEVEL("NTAG21x 标签"),
    PASSWORD_AUTH("支持密码保护的 NTAG21x 标签"),
    COUNTER("带 NFC 计数器的 NTAG21x 标签"),
    MIRROR("支持 UID/计数器镜像的 NTAG21x 标签"),
    SECTOR_IO("Mifare Classic 标签"),
}
