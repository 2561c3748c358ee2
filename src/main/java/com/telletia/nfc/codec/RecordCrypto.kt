package com.telletia.nfc.codec

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.json.Json

/**
 * Offline decryption of the record envelope.
 *
 *   bytes 0..1 : magic 0xCE, ver (1=JSON / 2=deflate / 3=v3 / 4=v4)
 *   v1/v2/v3   : bytes 2..17 = 16-byte PBKDF2 salt, bytes 78..137 = wrapped DEK (iv12 | tag16 | ct)
 *   v4         : bytes 2..13 = 12-byte PBKDF2 salt, bytes 42..69 = wrapped DEK (ct | 96-bit tag, IV = 0^12)
 *   v3/v4      : flags byte at 138 (v3) / 70 (v4); bit0 = a [priceLen][priceCipher] block follows
 *   then       : record ciphertext up to the end of the blob
 *   key        : PBKDF2WithHmacSHA256(password, salt, 210000, 256 bits)
 *   v2/v3/v4   : body is raw deflate; v4 uses the preset dictionary DEFLATE_DICT
 */
object RecordCrypto {

    private const val MAGIC = 0xCE
    private const val VER_JSON = 1
    private const val VER_DEFLATE = 2
    private const val VER_V3 = 3
    private const val VER_V4 = 4
    private const val PRICE_FLAG = 0x01
    private const val V4_FLAGS_OFFSET = 70
    private const val V4_SALT_LEN = 12
    private const val V4_TAG_LEN = 12
    const val PBKDF2_ITER = 210000

    const val ENV_FIXED_V4 = 83

    /** v4 记录体 raw deflate 使用的预置字典（记录 JSON 的键名骨架）。 */
    val DEFLATE_DICT = (
        "{\"clientRecordId\":\"\",\"brandCode\":\"\",\"typeCode\":\"\",\"seriesCode\":\"\"," +
        "\"modelCode\":\"\",\"installerCode\":\"\",\"manufacturerCode\":\"\",\"styleCode\":\"\"," +
        "\"serialNumber\":\"\",\"suffix\":\"\",\"power\":\"\",\"productionDate\":\"\",\"factoryOutDate\":\"\"," +
        "\"installDate\":\"\",\"installLocation\":\"\",\"warrantyMonths\":,\"dealerName\":\"\"," +
        "\"endUserName\":\"\",\"notes\":\"\",\"currency\":\"CNY\",\"salePrice\":,\"finalPrice\":}"
        ).toByteArray(Charsets.UTF_8)

    private val json = Json { ignoreUnknownKeys = true }

    fun isEnvelope(blob: ByteArray?): Boolean =
        blob != null && blob.size >= 70 && blob[0].toInt() and 0xFF == MAGIC && (blob[1].toInt() and 0xFF).let { it == VER_JSON || it == VER_DEFLATE || it == VER_V3 || it == VER_V4 }

    private val V4_ZERO_IV = ByteArray(12) // v4 固定全零 IV
    /** 是否携价格块：仅 v3/v4，flags（v4@70，其余@138）的 bit0。 */
    fun envelopeHasPrice(blob: ByteArray?): Boolean {
        if (blob == null || blob.size < 4 || blob[0].toInt() and 0xFF != MAGIC) return false
        val v = blob[1].toInt() and 0xFF
        // Versions 1 and 2 never report a price, whatever byte 138 holds.
        val flagsOff = if (v == VER_V4) V4_FLAGS_OFFSET else 138
        return (v == VER_V3 || v == VER_V4) && blob.size > flagsOff && blob[flagsOff].toInt() and PRICE_FLAG == PRICE_FLAG
    }

    /** 主记录密文起点：v1/v2 固定 138；v3/v4 为 flags 偏移（v4=70，v3=138）之后，跳过 flags 字节与可选价格块。 */
    private fun recordCipherStart(blob: ByteArray, ver: Int): Int {
        val base = if (ver == VER_V4) V4_FLAGS_OFFSET else 138
        if (ver != VER_V3 && ver != VER_V4) return base // v1/v2 无价格/flag 字段
        var o = base + 1 // + flags 字节
        // The price length is one byte, so a price block holds at most 255 bytes; e.g. v3 with the
        // flag set and priceLen 40 puts the record at 138+1+1+40 = 180.
        if (blob[base].toInt() and PRICE_FLAG == PRICE_FLAG) o += 1 + (blob[o].toInt() and 0xFF) // + [priceLen][priceBlob]
        return o
    }

    /** 离线解包加密记录。返回 ClearFlowRecord，非封装/失败返回 null。 */
    fun decryptOffline(blob: ByteArray, masterPassword: String): ClearFlowRecord? = try {
        require(isEnvelope(blob)) { "not an envelope" }
        val ver = blob[1].toInt() and 0xFF
        val plain = if (ver == VER_V4) {
            // v4：salt@2..14，包裹的 DEK@42..70（28B）；主密钥=PBKDF2(主密码, salt)，解出 DEK 后再解本体，本体为带预置字典的 raw deflate。
            val salt = blob.copyOfRange(2, 2 + V4_SALT_LEN)
            val key = pbkdf2(masterPassword, salt)
            // 28 bytes are a 16-byte ciphertext plus a 12-byte tag, so the DEK is a 128-bit AES
            // key.
            val dek = gcmDecryptV4(key, V4_ZERO_IV, blob.copyOfRange(42, V4_FLAGS_OFFSET))
            inflateRaw(gcmDecryptV4(dek, V4_ZERO_IV, blob.copyOfRange(recordCipherStart(blob, ver), blob.size)), DEFLATE_DICT)
        } else {
            // v1/v2/v3：salt@2..18，包裹的 DEK@78..138（60B）；各 GCM 块为 iv(12)|tag(16)|ct。
            val salt = blob.copyOfRange(2, 18)
            // 60 bytes are iv 12, tag 16 and ciphertext 32, so the DEK is a 256-bit AES key.
            val dekCipher = blob.copyOfRange(78, 138)
            val key = pbkdf2(masterPassword, salt)
            val dek = gcmDecrypt(key, dekCipher)
            val body = gcmDecrypt(dek, blob.copyOfRange(recordCipherStart(blob, ver), blob.size))
            when (ver) { VER_JSON -> body; VER_V3 -> inflateRaw(body, null); else -> inflateRaw(body, null) } // v1 无压缩/v2+v3 raw deflate
        }
        // Unknown JSON keys are skipped because of ignoreUnknownKeys.
        json.decodeFromString(ClearFlowRecord.serializer(), plain.toString(Charsets.UTF_8))
    } catch (e: Exception) {
        // A wrong password (tag mismatch), a short blob, bad deflate and bad JSON all end here as
        // null and cannot be told apart.
        null
    }

    data class PriceData(val salePrice: Int?, val finalPrice: Int?, val currency: String)

    fun decryptPriceOffline(blob: ByteArray, pricePassword: String): PriceData? = try {
        require(envelopeHasPrice(blob)) { "no price block" }
        val v4 = blob[1].toInt() and 0xFF == VER_V4
        val plain = if (v4) {
            // v4：salt@2..14 | priceLen@71 | priceCipher@72..72+len（全零 IV，key=PBKDF2(价格密码)）。
            val salt = blob.copyOfRange(2, 2 + V4_SALT_LEN)
            // priceLen sits right after the flags byte, so these offsets must match
            // recordCipherStart.
            val pl = blob[V4_FLAGS_OFFSET + 1].toInt() and 0xFF
            gcmDecryptV4(pbkdf2(pricePassword, salt), V4_ZERO_IV, blob.copyOfRange(V4_FLAGS_OFFSET + 2, V4_FLAGS_OFFSET + 2 + pl))
        } else {
            // v3：salt@2..18 | priceLen@139 | priceCipher@140..140+len（iv|tag|ct，key=PBKDF2(价格密码)）。
            val salt = blob.copyOfRange(2, 18)
            val pl = blob[139].toInt() and 0xFF
            gcmDecrypt(pbkdf2(pricePassword, salt), blob.copyOfRange(140, 140 + pl))
        }
        unpackPrice(plain)
    } catch (e: Exception) {
        null
    }

    private fun unpackPrice(buf: ByteArray): PriceData {
        var i = 0
        fun varint(): Int {
            var r = 0; var s = 0
            // Base-128 with the low 7 bits first and the high bit meaning more follows; e.g. 0xAC
            // 0x02 gives 44 + 2·128 = 300. Reading past the end throws, which becomes null.
            while (true) { val b = buf[i++].toInt() and 0xFF; r = r or ((b and 0x7F) shl s); if (b and 0x80 == 0) return r; s += 7 }
        }
        // Flag bit 1 means sale present, 2 means final present, 4 means currency CNY; otherwise a
        // length-prefixed UTF-8 currency string follows.
        val flags = buf[i++].toInt() and 0xFF
        val sale = if (flags and 1 != 0) varint() else null
        val fin = if (flags and 2 != 0) varint() else null
        val currency = if (flags and 4 != 0) "CNY" else {
            val n = buf[i++].toInt() and 0xFF
            String(buf.copyOfRange(i, i + n), Charsets.UTF_8).also { i += n }
        }
        return PriceData(sale, fin, currency)
    }

    // ── helpers ──
    private fun inflateRaw(data: ByteArray, dict: ByteArray?): ByteArray {
        val inf = Inflater(true) // raw deflate（无 zlib 头）
        try {
            inf.setInput(data)
            // Raw streams never ask for a dictionary, so it is set before inflating and must match
            // the bytes used when compressing.
            if (dict != null) inf.setDictionary(dict)
            val out = ByteArrayOutputStream(data.size * 2); val buf = ByteArray(8192)
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                if (n == 0) {
                    // Stops when inflate makes no progress: finished, waiting for a dictionary, or
                    // out of input, which is an error.
                    if (inf.finished() || inf.needsDictionary()) break
                    if (inf.needsInput()) throw DataFormatException("truncated deflate stream")
                }
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        } finally { inf.end() } // 释放 native zlib 资源
    }

    /**
     * Each call runs 210000 iterations and yields 32 bytes, i.e. an AES-256 key.
     */
    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITER, 256)).encoded

    /** AES-GCM 解密：blob = iv(12) | tag(16) | ciphertext；Cipher 期望 ciphertext|tag。 */
    private fun gcmDecrypt(keyBytes: ByteArray, ivTagCt: ByteArray): ByteArray {
        val iv = ivTagCt.copyOfRange(0, 12); val tag = ivTagCt.copyOfRange(12, 28); val ct = ivTagCt.copyOfRange(28, ivTagCt.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
        // Reorders the stored iv|tag|ct into ct|tag; a tag mismatch throws.
        return c.doFinal(ct + tag)
    }

    /** v4 AES-GCM 解密：blob = ciphertext | tag（96-bit，位于尾部）。 */
    private fun gcmDecryptV4(keyBytes: ByteArray, iv: ByteArray, ctTag: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The last 12 bytes of ctTag are the tag.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(V4_TAG_LEN * 8, iv))
        return c.doFinal(ctTag) // Java GCM 期望 ct|tag
    }

}
