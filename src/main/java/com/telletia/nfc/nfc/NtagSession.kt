package com.telletia.nfc.nfc

import android.nfc.Tag
import android.nfc.tech.NfcA
import java.io.IOException

/**
 * A live NfcA connection to an NTAG21x tag.
 * Callers should [close] it (or use [use]) when done.
 */
class NtagSession private constructor(private val nfcA: NfcA) : AutoCloseable {

    val maxTransceiveLength: Int get() = nfcA.maxTransceiveLength

    /** UID of the connected tag. */
    val tagId: ByteArray get() = nfcA.tag.id

    /**
     * Raw frames pass straight through, and NfcA exceptions propagate to the caller.
     */
    fun transceive(command: ByteArray): ByteArray = nfcA.transceive(command)

    override fun close() {
        // IOException from close is swallowed, so closing through use never replaces the exception
        // that ended the block.
        try { nfcA.close() } catch (_: IOException) { /* ignored */ }
    }

    companion object {
        /** @throws IOException if the tag does not expose NfcA or the connection cannot be established. */
        fun open(tag: Tag): NtagSession {
            val nfcA = NfcA.get(tag) ?: throw IOException("Tag does not support NfcA (ISO 14443-A)")
            // If connect throws, open throws too and no session is returned.
            nfcA.connect()
            return NtagSession(nfcA)
        }
    }
}
