/*
 * Builds NDEF messages that carry an app-specific MIME payload (plain or encrypted) plus an
 * optional URI record, merges new records with those already on a tag, and reads or writes tags
 * through Android's Ndef and NdefFormatable. Reading goes from readAll through classification by
 * MIME type, then decode, decodeText and safeText, into RecordView rows wrapped in NdefData
 * together with the tag's capacity and writability. Each I/O method connects and then closes the
 * tag technology inside use, so callers only pass a Tag. The merge helpers return plain record
 * lists, and byteSizeOf lets callers compare a candidate layout with maxSize before calling write.
 */
package com.telletia.nfc.nfc

import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import java.io.IOException

object NdefIo {

    // 自定义 MIME 类型
    const val CFR_MIME_TYPE = "application/vnd.clearflow.cfr"
    const val ENC_MIME_TYPE = "application/vnd.clearflow.enc"

    /** 构造写入用的 NDEF 消息：可选 URI 记录在前，cfr 专用 MIME 记录在后。 */
    fun buildMessage(cfr: ByteArray, uri: String?): NdefMessage {
        val records = mutableListOf<NdefRecord>()
        // The URI record, when present, is placed before the cfr MIME record.
        uri?.let { records.add(NdefRecord.createUri(it)) }
        records.add(NdefRecord.createMime(CFR_MIME_TYPE, cfr))
        return NdefMessage(records.toTypedArray())
    }

    /** 构造加密消息：一条专用 MIME 密文记录（+ 可选 URI 记录）。 */
    fun buildEncMessage(enc: ByteArray, uri: String?): NdefMessage {
        // Unlike buildMessage, the encrypted MIME record comes first and the URI record follows
        // it.
        val records = mutableListOf(NdefRecord.createMime(ENC_MIME_TYPE, enc))
        uri?.let { records.add(NdefRecord.createUri(it)) }
        return NdefMessage(records.toTypedArray())
    }

    // ============================================================
    // 产品保护记录的类型判定：ClearFLOW 专用 MIME 记录与产品页指针
    // ============================================================

    private val PRODUCT_POINTER =
        Regex("/r/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}(?:[/?#].*)?$")

    /** ClearFLOW 专用 MIME 记录（cfr 或 enc）。 */
    fun isClearFlowProduct(r: NdefRecord): Boolean = if (r.tnf == NdefRecord.TNF_MIME_MEDIA) {
        val mime = String(r.type, Charsets.UTF_8)
        mime == CFR_MIME_TYPE || mime == ENC_MIME_TYPE
    } else false

    /** 真伪产品页指针（URI 指向 /r/<产品 UUID>）。 */
    fun isProductPointer(r: NdefRecord): Boolean {
        // toUri may throw on a malformed record; a failure or a null URI both count as not a
        // pointer.
        val u = runCatching { r.toUri()?.toString() }.getOrNull() ?: return false
        return PRODUCT_POINTER.containsMatchIn(u)
    }

    /**
     * 产品保护的保留集 —— 丢掉空记录与旧的 ClearFLOW 专用/指针记录（由 [arrangeProduct]
     * 重建），保留其它记录。
     */
    fun foreignRecords(existing: List<NdefRecord>): List<NdefRecord> =
        existing.filter { it.tnf != NdefRecord.TNF_EMPTY && !isClearFlowProduct(it) && !isProductPointer(it) }

    /**
     * 产品保护的布局规则：新记录中可解析为 URI 的排最前，其后是 [foreign]，
     * 最后是新记录中其余（非 URI）记录。
     *
     * 入参 [foreign]：已去空记录、已去旧产品保护记录的原有记录；
     * [newRecords]：新保护记录。
     */
    fun arrangeProduct(foreign: List<NdefRecord>, newRecords: List<NdefRecord>): List<NdefRecord> {
        // Partitions the new records by whether they convert to a URI; MIME-media records give no
        // URI. Example: foreign [text] with new [pointer URI, cfr MIME] yields [pointer, text,
        // cfr].
        val urls = newRecords.filter { runCatching { it.toUri() }.getOrNull() != null }
        val product = newRecords.filter { runCatching { it.toUri() }.getOrNull() == null }
        return urls + foreign + product // URL 在首、原有其它记录居中、产品记录垫尾
    }

    /** 产品保护的合并：[foreignRecords] + [arrangeProduct] 的组合。 */
    fun mergeProduct(existing: List<NdefRecord>, newRecords: List<NdefRecord>): List<NdefRecord> =
        arrangeProduct(foreignRecords(existing), newRecords)

    /** 追加式合并：保留现有非空记录，新记录追加在后。 */
    fun mergeAppend(existing: List<NdefRecord>, newRecords: List<NdefRecord>): List<NdefRecord> =
        existing.filter { it.tnf != NdefRecord.TNF_EMPTY } + newRecords

    /** [records] 序列化为 NDEF 消息的字节数（0 记录 ⇒ 0，不构造空 NdefMessage）。 */
    fun byteSizeOf(records: List<NdefRecord>): Int =
        if (records.isEmpty()) 0 else NdefMessage(records.toTypedArray()).toByteArray().size

    /** 将 NDEF 消息写入标签：优先写已格式化标签，否则格式化写入。 */
    @Throws(IOException::class, FormatException::class)
    fun write(tag: Tag, message: NdefMessage) {
        // Tags that already expose Ndef are written in place; other tags fall through to
        // formatting.
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            ndef.connect()
            ndef.use { n ->
                if (!n.isWritable) throw IOException("标签为只读，无法写入")
                val size = message.toByteArray().size
                if (n.maxSize < size) throw IOException("数据 ${size}B 超过标签容量 ${n.maxSize}B")
                n.writeNdefMessage(message)
            }
            return
        }
        // 未格式化标签：格式化并写入
        val formatable = NdefFormatable.get(tag) ?: throw IOException("该标签不支持 NDEF")
        formatable.connect()
        formatable.use { it.format(message) }
    }

    /** 永久锁定 NDEF 区域（不可逆）。 */
    @Throws(IOException::class)
    fun makeReadOnly(tag: Tag): Boolean {
        val ndef = Ndef.get(tag) ?: throw IOException("该标签不支持 NDEF 锁定")
        ndef.connect()
        return ndef.use { n ->
            if (!n.canMakeReadOnly()) throw IOException("该标签不支持永久锁定")
            n.makeReadOnly()
        }
    }

    /** 读取标签的原始 NDEF 消息（与 [readAll] 同源：优先 cached）；null = 非 NDEF 标签。 */
    @Throws(IOException::class, FormatException::class)
    fun readRawMessage(tag: Tag): NdefMessage? {
        val ndef = Ndef.get(tag) ?: return null
        ndef.connect()
        // Prefers the message cached at tag discovery and reads the tag again only when there is
        // none.
        return ndef.use { n -> n.cachedNdefMessage ?: n.ndefMessage }
    }

    /** 读取标签：记录列表 + 原始包 + 容量/可写信息。 */
    @Throws(IOException::class, FormatException::class)
    fun readAll(tag: Tag): NdefData {
        // A non-NDEF tag yields an empty NdefData with zero capacity and writable false, not null.
        val ndef = Ndef.get(tag) ?: return NdefData(emptyList(), null, null, null, 0, 0, false)
        ndef.connect()
        return ndef.use { n ->
            val msg: NdefMessage? = n.cachedNdefMessage ?: n.ndefMessage
            val records = mutableListOf<RecordView>()
            // If several cfr or enc records exist, the last payload wins, while uri keeps the
            // first URI found.
            var cfr: ByteArray? = null
            var enc: ByteArray? = null
            var uri: String? = null
            // The size of the whole serialized message, including record headers, so it exceeds
            // the sum of payload sizes.
            val total = msg?.toByteArray()?.size ?: 0
            msg?.records?.forEach { r ->
                val size = r.payload.size
                val mime = if (r.tnf == NdefRecord.TNF_MIME_MEDIA) String(r.type, Charsets.UTF_8) else null
                when (mime) {
                    CFR_MIME_TYPE -> {
                        cfr = r.payload
                        records.add(RecordView("ClearFLOW 记录", "已识别专用数据", size))
                    }
                    ENC_MIME_TYPE -> {
                        enc = r.payload
                        records.add(RecordView("ClearFLOW 加密记录 🔒", "密文（需解析密码查看）", size, r.payload.toHex()))
                    }
                    else -> {
                        val asUri = r.toUri()?.toString()
                        if (asUri != null && uri == null) uri = asUri
                        // The raw payload hex is attached after decoding so every non-cfr row can
                        // also show the bytes.
                        records.add(decode(r, asUri, size).copy(hex = r.payload.toHex()))
                    }
                }
            }
            NdefData(records, cfr, enc, uri, total, n.maxSize, n.isWritable)
        }
    }

    /**
     * Branch order matters: a record convertible to a URI is shown as a URI even if it also
     * matches a later case.
     */
    private fun decode(r: NdefRecord, asUri: String?, size: Int): RecordView = when {
        asUri != null -> RecordView("网址 / URI", asUri, size)
        r.tnf == NdefRecord.TNF_WELL_KNOWN && r.type.contentEquals(NdefRecord.RTD_TEXT) ->
            RecordView("文本", decodeText(r.payload), size)
        r.tnf == NdefRecord.TNF_MIME_MEDIA ->
            RecordView(String(r.type, Charsets.UTF_8), safeText(r.payload), size)
        r.tnf == NdefRecord.TNF_EMPTY -> RecordView("空记录", "（无数据）", size)
        else -> RecordView("其他", safeText(r.payload), size)
    }

    private fun decodeText(payload: ByteArray): String {
        if (payload.isEmpty()) return ""
        // Text RTD status byte: the low 6 bits give the language code length and bit 7 selects
        // UTF-16; payload 0x02 "en" "hi" gives start 3 and text "hi".
        val langLen = payload[0].toInt() and 0x3F
        val isUtf16 = (payload[0].toInt() and 0x80) != 0
        val charset = if (isUtf16) Charsets.UTF_16 else Charsets.UTF_8
        val start = 1 + langLen
        // A payload shorter than its declared language code returns an empty string.
        if (start > payload.size) return ""
        return String(payload, start, payload.size - start, charset)
    }

    private fun safeText(bytes: ByteArray): String = try {
        val s = String(bytes, Charsets.UTF_8)
        // 含控制字符视为二进制，回退为十六进制
        if (s.any { it.code in 0..8 || it.code in 0x0E..0x1F }) bytes.toHex() else s
    } catch (e: Exception) {
        bytes.toHex()
    }

    /**
     * Being a data class with ByteArray fields, equals compares cfr and enc by reference, not by
     * content.
     */
    data class NdefData(
        val records: List<RecordView>,
        val cfr: ByteArray?,
        val enc: ByteArray?,
        val uri: String?,
        val totalBytes: Int,
        val maxSize: Int,
        val writable: Boolean
    )

    /**
     * hex defaults to empty; the cfr row in readAll leaves it so.
     */
    data class RecordView(val type: String, val value: String, val sizeBytes: Int, val hex: String = "")
}
