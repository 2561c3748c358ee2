@file:JvmName("NtagCommandsKt")

package com.telletia.nfc.nfc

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
