@file:JvmName("NtagCommandsKt")

package com.telletia.nfc.nfc

/**
 * Uppercase hex with single spaces, so 0x0A, 0xFF gives "0A FF".
 */
fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it) }
