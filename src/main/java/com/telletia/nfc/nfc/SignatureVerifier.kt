/*
 * Checks a tag's 32-byte ECDSA signature over its UID on the secp128r1 curve, using a built-in
 * public key. verify builds the curve and key with Bouncy Castle, splits the signature into r and
 * s, DER-encodes them through derEncodeSig and derInt, and then verifies the raw UID. It returns
 * true or false for a checked signature, and null for a wrong length or any exception.
 */
package com.telletia.nfc.nfc

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECPublicKeySpec
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.ECPointUtil
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.spec.ECNamedCurveSpec

/**
 * Best-effort verification of an NTAG21x ECC signature (secp128r1) over the UID.
 * Returns null when the signature has the wrong size or cannot be checked.
 */
object SignatureVerifier {

    private const val PUBLIC_KEY_HEX =
        "04494E1A386D3D3CFE3DC10E5DE68A499B1C202DB5B132393E89ED19FE5BE8BC61"

    /**
     * The provider is created on the first verify call and reused after that.
     */
    private val provider: BouncyCastleProvider by lazy { BouncyCastleProvider() }

    fun verify(uid: ByteArray, signature32: ByteArray): Boolean? {
        if (signature32.size != 32) return null
        return try {
            val spec = ECNamedCurveTable.getParameterSpec("secp128r1")
            val curve = ECNamedCurveSpec("secp128r1", spec.curve, spec.g, spec.n, spec.h)
            val point = ECPointUtil.decodePoint(curve.curve, PUBLIC_KEY_HEX.hexToBytes())
            val publicKey = KeyFactory.getInstance("EC", provider)
                .generatePublic(ECPublicKeySpec(point, curve))
            // The first 16 bytes are r and the last 16 are s, each read as an unsigned big-endian
            // number.
            val r = BigInteger(1, signature32.copyOfRange(0, 16))
            val s = BigInteger(1, signature32.copyOfRange(16, 32))
            val derSig = derEncodeSig(r, s)
            // NONEwithECDSA checks the UID bytes as given, without hashing them first.
            Signature.getInstance("NONEwithECDSA", provider).apply {
                initVerify(publicKey)
                update(uid)
            }.verify(derSig)
        } catch (_: Exception) {
            null
        }
    }

    private fun derInt(v: BigInteger): ByteArray {
        // toByteArray is two's complement, so it adds a leading 0x00 when the top bit is set; a
        // 16-byte r starting with 0x80 becomes 17 bytes and stays positive.
        val b = v.toByteArray()
        return byteArrayOf(0x02, b.size.toByte()) + b
    }

    private fun derEncodeSig(r: BigInteger, s: BigInteger): ByteArray {
        val body = derInt(r) + derInt(s)
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun String.hexToBytes(): ByteArray {
        val out = ByteArray(length / 2)
        for (i in out.indices) {
            out[i] = substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }
}
