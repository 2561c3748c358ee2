/*
 * Coordinates every NFC tag operation the app performs, from composing and writing NDEF messages
 * to low-level NTAG page, lock and password commands. The write methods assemble one message:
 * optional URI records, then foreign records kept from the tag, then the product record. To fit
 * the chip's user bytes, CFR writes trim fields and all write methods drop foreign records from
 * the tail. Reading merges a low-level session probe (version, counter, signature, lock bits) with
 * NdefIo.readAll and CfrCodec decoding into one ReadResult. The advanced and debug methods each
 * open their own NtagSession through use, identify the chip by GET_VERSION and then delegate to
 * NtagCommands, LockConfig, PasswordConfig or MemoryMirror. The only shared state is the
 * constructor's codebook, base URL and catalog version, so calls need no particular order.
 */
package com.telletia.nfc.nfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.util.Base64
import com.telletia.nfc.codec.CfrCodec
import com.telletia.nfc.codec.ClearFlowRecord
import java.io.IOException

/**
 * TagIo — 标签读写流程编排。
 *
 * 写入: ClearFlowRecord → CFR 编码（超出容量按顺序裁剪字段）→ NDEF（可带 URI 记录）
 * 读取: NDEF → CFR 解码 → ClearFlowRecord + ReadResult
 */
class TagIo(
    private val book: CfrCodec.CodeBook,
    private val baseUrl: String,
    private val catalogVersion: Int = 0
) {

    /**
     * Only write() subtracts NDEF_OVERHEAD when computing its CFR budget; the encrypted and
     * plain-text writes measure real record sizes instead.
     */
    private companion object {
        // 估算的 NDEF 固定开销（字节），从可用容量中扣除
        const val NDEF_OVERHEAD = 16
    }

    /**
     * bytesWritten is the size of the whole encoded NDEF message. cfr carries the CFR bytes for
     * write(), the encrypted blob for writeEncrypted() and an empty array for writePlainText().
     * droppedFields is always empty for the latter two.
     */
    data class WriteResult(
        val chip: ChipType?,
        val tagUid: String,
        val bytesWritten: Int,
        val droppedFields: List<String>,
        val cfr: ByteArray,
        val droppedForeign: Int = 0,   // 为腾出空间丢弃的外来记录个数
        val lockNote: String = ""
    )

    /**
     * uri, rawCfr, encBlob, records and sizes come straight from NdefIo.readAll. writable merges
     * the NDEF flag with decoded lock bits. counter and signatureValid are null whenever the
     * low-level session or that command failed.
     */
    data class ReadResult(
        val chip: ChipType?,
        val tagUid: String,
        val record: ClearFlowRecord?,   // null = 无 CFR 记录或解码失败
        val uri: String?,
        val rawCfr: ByteArray?,
        val encBlob: ByteArray? = null,  // application/vnd.clearflow.enc 负载
        val ndefRecords: List<NdefIo.RecordView>,
        val totalBytes: Int,
        val maxSize: Int,
        val writable: Boolean,
        val lockReliable: Boolean = true,    // 锁位读取成功（false 时 writable 仅取自 NDEF）
        val lockSummary: String = "",        // 可读的锁状态描述
        val priceEncBase64: String?,
        val catalogVersion: Int,
        val counter: Int? = null,
        val signatureValid: Boolean? = null
    )

    /** 单页转储（用于高级页查看原始 hex）。 */
    data class PageDump(val page: Int, val hex: String, val note: String?)

    /** 检测芯片型号。*/
    private fun detectChip(tag: Tag): ChipType? {
        // 先用 GET_VERSION 识别；会话 IO 失败或无法识别时退回 ChipType.fromTag
        val byVersion = try {
            // use closes the session even when the version read or fromVersion throws.
            NtagSession.open(tag).use { ChipType.fromVersion(NtagCommands(it).version) }
        } catch (e: IOException) {
            // Only IOException is swallowed here; anything else propagates to the caller.
            null
        }
        /**
         * A null from fromVersion also reaches the fromTag fallback. Elsewhere in this class, a
         * non-null fromTag marks a chip without NTAG page commands.
         */
        return byVersion ?: ChipType.fromTag(tag)
    }

    /** 仅 NDEF 芯片（如 Classic）写失败时附加可操作提示（区分"控制器不支持"/"卡被加密或格式化"）。 */
    private fun classicWriteHint(chip: ChipType, e: IOException): String =
        "" + chip.displayName + "" +
            e.message +
            "。\n常见原因：① 本机 NFC 控制器不支持 Mifare Classic（请换一台支持的安卓手机）；" +
            "② 该卡已被非默认密钥格式化或加密，无法用标准 NDEF 写入（请先恢复为出厂/可 NDEF 格式化状态）。"

    /** 低层机读信息：芯片 / 计数器 / 签名校验 / 锁定页范围。*/
    private data class LowLevel(
        val chip: ChipType?,
        val counter: Int?,
        val signatureValid: Boolean?,
        val lockedRanges: List<IntRange>? = null   // 锁定页范围；null = 锁位无法读取
    )

    /** 低层探测：会话 IO 失败时静默退回只含芯片类型的结果。*/
    private fun readLowLevel(tag: Tag): LowLevel {
        /**
         * Unlike readAdvanced, a failure to open the session or read the version is absorbed here,
         * so read() still works on tags that only speak NDEF.
         */
        return try {
            NtagSession.open(tag).use { ntag ->
                val cmd = NtagCommands(ntag)
                val chip = ChipType.fromVersion(cmd.version)
                // Each optional command is wrapped on its own, so one unsupported command does not
                // discard the others' results.
                val counter = runCatching { cmd.readCounter(2) }.getOrNull()
                val sig = runCatching { cmd.readSignature() }.getOrNull()
                // Verification pairs the tag UID with the signature; it stays null, not false,
                // when the signature could not be read.
                val sigValid = sig?.let { SignatureVerifier.verify(tag.id, it) }
                // 锁定页（静态锁 + 动态锁解码）；读页失败按"未知"处理
                val locked = if (chip != null) {
                    runCatching {
                        val p2 = cmd.readPage(2)                        // 静态锁位于 page 2 第 2、3 字节
                        val staticLock = byteArrayOf(p2[2], p2[3])
                        // A failed dynamic-lock read passes null to decodeLockedPages instead of
                        // aborting the decode, so static locks are still reported.
                        val dynamic = if (chip.hasDynamicLock) {
                            runCatching { cmd.readPage(chip.dynamicLockPage) }.getOrNull()
                        } else null
                        LockConfig.decodeLockedPages(chip, staticLock, dynamic)
                    }.getOrNull()
                } else null
                // The version-based chip wins; fromTag is used only when GET_VERSION gave no
                // match.
                LowLevel(chip = chip ?: ChipType.fromTag(tag), counter, sigValid, locked)
            }
        } catch (e: IOException) {
            // The session or version read failed, so every low-level field except the chip type is
            // unknown.
            LowLevel(ChipType.fromTag(tag), null, null, null)
        }
    }

    /** 进阶信息：芯片 + UID/计数器/签名/用户内存 + 版本，供高级面板展示。*/
    fun readAdvanced(tag: Tag): AdvancedInfo {
        // Stripping spaces makes tagUid one continuous hex string, the same form used in every
        // result of this class.
        val uid = tag.id.toHex().replace(" ", "")
        val chip0 = ChipType.fromTag(tag)
        // Chips recognised by fromTag return early with an empty versionHex and null low-level
        // fields, without opening a session.
        if (chip0 != null) return AdvancedInfo(chip0, uid, "", null, null, null, null) // Classic：无低层计数器/签名

        // Here IOException from opening the session or reading the version propagates to the
        // caller.
        return NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            val version = cmd.version
            val chip = ChipType.fromVersion(version)
            val counter = runCatching { cmd.readCounter(2) }.getOrNull()
            val sig = runCatching { cmd.readSignature() }.getOrNull()
            val sigValid = sig?.let { SignatureVerifier.verify(tag.id, it) }
            // Reading user memory requires the chip's page range, so it is skipped for an
            // unidentified chip.
            val memory = if (chip != null) runCatching { cmd.readUserMemory(chip) }.getOrNull() else null
            AdvancedInfo(
                chip = chip,
                tagUid = uid,
                versionHex = version.toHex(),
                counter = counter,
                signatureHex = sig?.toHex(),
                signatureValid = sigValid,
                memoryHex = memory?.toHex()
            )
        }
    }

    /** readAdvanced 的结果。*/
    data class AdvancedInfo(
        val chip: ChipType?,
        val tagUid: String,
        val versionHex: String,
        val counter: Int?,
        val signatureHex: String?,
        val signatureValid: Boolean?,
        val memoryHex: String?
    )

    /** 高级：转储整张卡的全部页（原始 hex）。Classic 抛错。 */
    fun dumpMemory(tag: Tag): List<PageDump> {
        /**
         * Tags recognised by fromTag are rejected before any session is opened.
         */
        ChipType.fromTag(tag)?.let { kind ->
            throw IOException("${kind.displayName} 为 NDEF 芯片（扇区/块结构），不支持 NTAG 页转储；请在「读取」页查看 NDEF 内容。")
        }
        return NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            val chip = ChipType.fromVersion(cmd.version) ?: throw IOException("无法识别芯片")
            // dumpAll returns one flat byte array holding four bytes per page, starting at page 0.
            val all = cmd.dumpAll(chip)
            // The map is keyed by page number. If two config pages share a number, the later put
            // wins. Pages not in the map get a null note.
            val notes = buildMap {
                put(0, "")
                put(1, "")
                put(2, "")
                put(3, "")          // CC（能力容器）
                put(chip.cfg0Page, "")
                put(chip.cfg1Page, "CFG1（ACCESS：PROT/CFGLCK/AUTHLIM）")
                put(chip.pwdPage, "PWD（密码，读出为 00）")
                put(chip.packPage, "")
                if (chip.hasDynamicLock) put(chip.dynamicLockPage, "")
            }
            // Integer division drops any trailing partial page; 540 bytes give 135 pages.
            val pageCount = all.size / 4
            (0 until pageCount).map { p ->
                PageDump(p, all.copyOfRange(p * 4, p * 4 + 4).toHex(), notes[p])
            }
        }
    }

    /** 擦除：写入一条空记录，清空 NDEF 内容。*/
    fun eraseTag(tag: Tag) = NdefIo.write(tag, NdefMessage(arrayOf(NdefRecord(NdefRecord.TNF_EMPTY, ByteArray(0), ByteArray(0), ByteArray(0)))))

    /** 高级：低层格式化——清零全部用户页，返回清零页数。*/
    fun formatTag(tag: Tag): Int {
        // Pages are zeroed one at a time. An IOException midway leaves the earlier pages cleared
        // and returns no count.
        return NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            val chip = ChipType.fromVersion(cmd.version) ?: throw IOException("无法识别芯片")
            val zero = ByteArray(4)
            var cleared = 0
            // The count equals the inclusive range size; a range of 4..129 would give 126.
            for (p in chip.userPageStart..chip.userPageEnd) {
                cmd.write(p, zero); cleared++
            }
            cleared
        }
    }

    /** 高级：开启/关闭读取计数器（ACCESS bit4）。 */
    fun setCounterEnabled(tag: Tag, enabled: Boolean) {
        NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            val chip = ChipType.fromVersion(cmd.version) ?: throw IOException("无法识别芯片")
            // This is read-modify-write. The other three CFG1 bytes and the other ACCESS bits are
            // written back unchanged.
            val cfg1 = cmd.readPage(chip.cfg1Page)
            var access = cfg1[0].toInt() and 0xFF
            // Only bit 0x10 changes. Enabling turns 0x80 into 0x90, and disabling turns 0x90 back
            // into 0x80.
            access = if (enabled) (access or 0x10) else (access and 0x10.inv())
            cfg1[0] = access.toByte(); cmd.write(chip.cfg1Page, cfg1)
        }
    }

    /** 高级：配置内存镜像（MemoryMirror）。 */
    fun configureMirror(tag: Tag, mode: MemoryMirror.Mode, mirrorPage: Int, mirrorByte: Int) {
        NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            val chip = ChipType.fromVersion(cmd.version) ?: throw IOException("无法识别芯片")
            // The chip is passed along so MemoryMirror can address that model's config pages.
            MemoryMirror(cmd, chip).configure(mode, mirrorPage, mirrorByte)
        }
    }

    /** 调试：PWD_AUTH 密码认证（password 不足 4 字节用 0 填充），返回 PACK hex。 */
    fun authenticate(tag: Tag, password: ByteArray): String =
        NtagSession.open(tag).use { val pack = NtagCommands(it).pwdAuth(password.copyOf(4)); pack.toHex() }

    /** 调试：发送原始命令帧，返回响应 hex。 */
    fun sendRawCommand(tag: Tag, command: ByteArray): String =
        NtagSession.open(tag).use { it.transceive(command).toHex() }

    /** 调试：手动读单页；可先 PWD_AUTH。 */
    fun readRawPage(tag: Tag, page: Int, password: ByteArray? = null): String =
        NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            // copyOf(4) zero-pads a short password and truncates a longer one. Authentication
            // happens in the same session as the following read.
            if (password != null) cmd.pwdAuth(password.copyOf(4))
            cmd.readPage(page).toHex()
        }

    /** 调试：手动写单页：data 必须恰好 4 字节；可先 PWD_AUTH。 */
    fun writeRawPage(tag: Tag, page: Int, data: ByteArray, password: ByteArray? = null) {
        // This check fails with IllegalArgumentException before any session is opened.
        require(data.size == 4) { "" }
        NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            if (password != null) cmd.pwdAuth(password.copyOf(4))
            cmd.write(page, data)
        }
    }

    /** 调试：手动上锁（不可逆）。 */
    fun lock(tag: Tag): Boolean = NdefIo.makeReadOnly(tag)

    /** 锁定 startPage..endPage 的已写区域（不可逆），返回被锁页范围。 */
    fun lockWrittenRange(tag: Tag, startPage: Int, endPage: Int): IntRange =
        NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            val chip = ChipType.fromVersion(cmd.version) ?: throw IOException("无法识别芯片")
            // LockConfig decides which lock bits to set; the returned range is whatever it reports
            // as locked.
            LockConfig(cmd, chip).lockWrittenRange(startPage, endPage)
        }

    /** 调试：读当前 NDEF 原始消息（供编辑）。 */
    fun readNdefMessage(tag: Tag): NdefMessage? = NdefIo.readRawMessage(tag)

    /** 调试：写完整 NDEF 消息（支持多条/任意 TNF，供编辑应用）。 */
    fun writeNdefMessage(tag: Tag, message: NdefMessage) = NdefIo.write(tag, message)

    /** 锁定 `fromPage` 及其后所有数据页（不可逆），返回被锁页范围。 */
    fun lockPartition(tag: Tag, fromPage: Int): IntRange =
        NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            val chip = ChipType.fromVersion(cmd.version) ?: throw IOException("无法识别芯片")
            // This locks fromPage through the end of the data area; lock bits cannot be cleared
            // afterwards.
            LockConfig(cmd, chip).lockPartitionFrom(fromPage)
        }

    /** 高级：设置访问密码保护（PWD/PACK、ACCESS、AUTH0）。 */
    fun setPassword(
        tag: Tag,
        password: ByteArray,
        pack: ByteArray,
        auth0Page: Int,
        protReadAndWrite: Boolean,
        authLim: Int = 0,
        cfgLock: Boolean = false
    ) {
        NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            // The chip must be identified because PasswordConfig needs its PWD, PACK and CFG page
            // numbers.
            val chip = ChipType.fromVersion(cmd.version) ?: throw IOException("无法识别芯片，无法设置密码")
            val pc = PasswordConfig(cmd, chip)
            // AUTH0 is written last, so the protected range takes effect only after the password
            // and access bits are in place. A failure in an earlier step leaves AUTH0 unchanged.
            pc.setPasswordAndPack(password, pack)
            pc.setAccess(protReadAndWrite, cfgLock, authLim)
            pc.setAuth0(auth0Page)
        }
    }

    /** 读当前防护配置，供管理面板展示。 */
    fun readProtection(tag: Tag): ProtectionInfo =
        NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            val chip = ChipType.fromVersion(cmd.version) ?: throw IOException("无法识别芯片")
            // AUTH0 is byte 3 of CFG0, and ACCESS is byte 0 of CFG1.
            val cfg0 = cmd.readPage(chip.cfg0Page); val cfg1 = cmd.readPage(chip.cfg1Page)
            // ACCESS 0xC3 decodes to protReadAndWrite = true, cfgLock = true and authLim = 3.
            val access = cfg1[0].toInt() and 0xFF
            // 只读取、不修改：静态锁 page 2 第 2、3 字节 + 动态锁页
            val p2 = cmd.readPage(2)
            val staticLock = byteArrayOf(p2[2], p2[3])
            // Unlike readLowLevel, any page-read failure here propagates to the caller.
            val dynamic = if (chip.hasDynamicLock) cmd.readPage(chip.dynamicLockPage) else null
            ProtectionInfo(chip,
                auth0 = cfg0[3].toInt() and 0xFF,
                protReadAndWrite = (access and 0x80) != 0,
                authLim = access and 0x07,
                cfgLock = (access and 0x40) != 0,
                staticLockHex = staticLock.toHex(),
                dynamicLockHex = dynamic?.toHex() ?: "",
                lockedRanges = LockConfig.decodeLockedPages(chip, staticLock, dynamic))
        }

    /**
     * auth0 is the first protected page; write() treats 0xFF as unprotected.
     */
    data class ProtectionInfo(
        val chip: ChipType?, val auth0: Int, val protReadAndWrite: Boolean,
        val authLim: Int, val cfgLock: Boolean,
        val staticLockHex: String, val dynamicLockHex: String,
        val lockedRanges: List<IntRange>
    )

    /** 移除密码保护。 */
    fun removePassword(tag: Tag) {
        NtagSession.open(tag).use { ntag ->
            val cmd = NtagCommands(ntag)
            val chip = ChipType.fromVersion(cmd.version) ?: throw IOException("无法识别芯片")
            // PasswordConfig decides which config bytes are reset to turn protection off.
            PasswordConfig(cmd, chip).disableProtection()
        }
    }

    /** 写入未加密 ClearFlowRecord 到标签。priceEnc 非 null 时随 CFR 一起编码。 */
    fun write(
        tag: Tag,
        record: ClearFlowRecord,
        priceEnc: ByteArray? = null,
        writeLink: Boolean = false,
        appendMode: Boolean = false,
        customUrl: String? = null   // 自定义网址（排在链接之前）
    ): WriteResult {
        // Chip detection happens before any NDEF access, so an unknown chip still gets a capacity
        // fallback.
        val chip = detectChip(tag)
        val uid = tag.id.toHex().replace(" ", "")
        // 本次要写的 URI：自定义在前，链接在后
        val plannedUris = buildList {
            // The custom URL is trimmed and placed first; the generated link uses clientRecordId.
            if (!customUrl.isNullOrBlank()) add(customUrl.trim())
            if (writeLink) add(baseUrl.trimEnd(*charArrayOf()) + "" + record.clientRecordId)
        }
        // 合并模式：保留标签上已有的外来记录；覆盖模式不读
        val foreign: List<NdefRecord> = if (appendMode) {
            // Overwrite mode never reads the tag. Append mode on an empty tag yields no foreign
            // records.
            NdefIo.foreignRecords(NdefIo.readRawMessage(tag)?.records?.toList() ?: emptyList())
        } else emptyList()

        // Worked budget with the fallback: 137 bytes and one 30-byte URI (overhead 38) leave 137 -
        // 38 - 16 - cfrHeader for the CFR payload.
        val userCap = chip?.userBytes ?: 137 // 未知芯片按保守上限处理
        val tlvOverhead = NDEF_OVERHEAD
        val uriOverhead = plannedUris.sumOf { uriOverhead(it) }
        val cfrHeader = 6 + NdefIo.CFR_MIME_TYPE.length   // MIME 记录头：标志 + 类型长度 + 负载长度(≤4) + 类型
        val budget = userCap - uriOverhead - tlvOverhead - cfrHeader

        // 超出预算时依次裁剪：notes → endUser → dealer
        val dropped = mutableListOf<String>()
        var rec = record
        // The first encode uses the full record; trimming starts only if this exceeds the budget.
        var cfr = CfrCodec.encode(rec, book, writeOpts(writeLink, priceEnc))
        val order = listOf("notes", "endUser", "dealer")
        var i = 0
        // At most three re-encodes happen, one per field in order. If the CFR still exceeds the
        // budget, nothing throws here and the write is attempted as is.
        while (cfr.size > budget && i < order.size) {
            when (order[i]) {
                "notes" -> rec = rec.copy(notes = null)
                "endUser" -> rec = rec.copy(endUserName = null)
                "dealer" -> rec = rec.copy(dealerName = null)
            }
            dropped += ""
            cfr = CfrCodec.encode(rec, book, writeOpts(writeLink, priceEnc))
            i++
        }

        // 组装：URI 记录 + 外来记录 + CFR 记录（CFR 放末尾）
        val productRec = NdefRecord.createMime("application/vnd.clearflow.cfr", cfr)
        val foreignKept = foreign.toMutableList()
        var droppedForeign = 0
        // 合并后放不下 → 从尾部起丢弃外来记录，够放了就停
        if (chip != null) {
            // The whole message is re-measured after each removal. With foreign records A, B, C
            // overflowing by less than C, only C is dropped and droppedForeign becomes 1.
            while (foreignKept.isNotEmpty() &&
                NdefIo.byteSizeOf(plannedUris.map { NdefRecord.createUri(it) } + foreignKept + listOf(productRec))
                > chip.userBytes) {
                foreignKept.removeAt(foreignKept.lastIndex)
                droppedForeign++
            }
        }
        val recs = plannedUris.map { NdefRecord.createUri(it) } + foreignKept + listOf(productRec)
        val msg = NdefMessage(recs.toTypedArray())
        try {
            // On any IOException, no WriteResult is returned, so dropped fields and records are
            // never reported for a failed write.
            NdefIo.write(tag, msg)
        } catch (e: IOException) {
            // 仅 NDEF 芯片（如 Classic）写失败：改抛可操作提示
            if (chip != null && chip.ndefOnly) throw IOException(classicWriteHint(chip, e))
            // 读 AUTH0：不是 0xFF 说明标签受密码保护，附带 AUTH0 重抛
            val state = runCatching { readProtection(tag) }.getOrNull()
            // readProtection opens a fresh session. If that fails, state is null and the original
            // exception is rethrown unchanged.
            if (state?.auth0 != null && state.auth0 != 0xFF) {
                throw IOException("" + state.auth0 + "" + e.message)
            }
            // An unprotected or unreadable tag rethrows the original write error.
            throw e
        }
        // 返回整条已编码消息的字节数
        return WriteResult(chip, uid, msg.toByteArray().size, dropped, cfr, droppedForeign)
    }

    /**
     * catalogVersion always comes from the constructor, not from the record.
     */
    private fun writeOpts(writeLink: Boolean, priceEnc: ByteArray?) = CfrCodec.EncodeOptions(
        writeLink,
        priceEnc = priceEnc,
        catalogVersion = catalogVersion
    )

    /**
     * 加密写入：标签写可选的明文说明（Text 记录）+ 已加密负载，任何扫描者看得到说明，
     * 只有持密钥 App 能解密。
     */
    fun writeEncrypted(
        tag: Tag,
        encBlob: ByteArray,
        clientRecordId: String,
        writeLink: Boolean = false,
        appendMode: Boolean = false,
        customUrl: String? = null,
        plainText: String? = null        // 可选明文说明文字
    ): WriteResult {
        // This follows write(), but the encrypted blob cannot be trimmed, so an oversized payload
        // is rejected.
        val chip = detectChip(tag)
        val uid = tag.id.toHex().replace(" ", "")
        val plannedUris = buildList {
            if (!customUrl.isNullOrBlank()) add(customUrl.trim())
            if (writeLink) add(baseUrl.trimEnd(*charArrayOf()) + "" + clientRecordId)
        }
        val foreign: List<NdefRecord> = if (appendMode) {
            NdefIo.foreignRecords(NdefIo.readRawMessage(tag)?.records?.toList() ?: emptyList())
        } else emptyList()
        // A blank or null plainText produces no Text record, leaving only the encrypted MIME
        // record.
        val textRec = plainText?.takeIf { it.isNotBlank() }?.let { NdefRecord.createTextRecord("", it) }
        val encRec = NdefRecord.createMime("application/vnd.clearflow.enc", encBlob)
        val productRecs = listOfNotNull(textRec, encRec)
        // 容量校验：URI + 产品记录必须自己放得下；放不下才抛错。
        // 外来记录只走"合并放得下就留、放不下丢弃"，不因它拒绝写入。
        val cap = chip?.userBytes
        // fixed excludes foreign records, so they can never cause the rejection below.
        val fixed = NdefIo.byteSizeOf(plannedUris.map { NdefRecord.createUri(it) } + productRecs)
        // An unknown chip skips this check, and NdefIo.write then gets the first chance to fail.
        if (cap != null && fixed > cap)
            throw IOException("" + fixed + "" + chip?.displayName + "" + cap + "B，请改用 NTAG215/216 或减少明文字段")
        val foreignKept = foreign.toMutableList()
        var droppedForeign = 0
        if (chip != null) {
            while (foreignKept.isNotEmpty() &&
                NdefIo.byteSizeOf(plannedUris.map { NdefRecord.createUri(it) } + foreignKept + productRecs)
                > chip.userBytes) {
                foreignKept.removeAt(foreignKept.lastIndex)
                droppedForeign++
            }
        }
        val recs = plannedUris.map { NdefRecord.createUri(it) } + foreignKept + productRecs
        val msg = NdefMessage(recs.toTypedArray())
        // The size is taken before the write and reported only if the write succeeds.
        val bytes = msg.toByteArray().size
        try {
            NdefIo.write(tag, msg)
        } catch (e: IOException) {
            if (chip != null && chip.ndefOnly) throw IOException(classicWriteHint(chip, e))
            val state = runCatching { readProtection(tag) }.getOrNull()
            if (state?.auth0 != null && state.auth0 != 0xFF)
                throw IOException("" + state.auth0 + "" + e.message)
            throw e
        }
        // There is no CFR here, so droppedFields is empty and the blob goes in the cfr slot.
        return WriteResult(chip, uid, bytes, emptyList(), encBlob, droppedForeign)
    }

    /** 写入纯明文 Text 记录（无 CFR、无加密）。 */
    fun writePlainText(
        tag: Tag,
        plainText: String,
        clientRecordId: String,
        writeLink: Boolean = false,
        appendMode: Boolean = false,
        customUrl: String? = null
    ): WriteResult {
        // This mirrors writeEncrypted, with a single Text record as the product.
        val chip = detectChip(tag)
        val uid = tag.id.toHex().replace(" ", "")
        val plannedUris = buildList {
            if (!customUrl.isNullOrBlank()) add(customUrl.trim())
            if (writeLink) add(baseUrl.trimEnd(*charArrayOf()) + "" + clientRecordId)
        }
        val foreign: List<NdefRecord> = if (appendMode) {
            NdefIo.foreignRecords(NdefIo.readRawMessage(tag)?.records?.toList() ?: emptyList())
        } else emptyList()
        val productRec = NdefRecord.createTextRecord("", plainText)
        // 容量：URI + 明文记录放不下才抛；外来记录放不下丢弃（同 writeEncrypted 策略）
        val cap = chip?.userBytes
        // An oversized text throws here rather than being truncated.
        val fixed = NdefIo.byteSizeOf(plannedUris.map { NdefRecord.createUri(it) } + listOf(productRec))
        if (cap != null && fixed > cap)
            throw IOException("" + fixed + "" + chip?.displayName + "" + cap + "")
        val foreignKept = foreign.toMutableList()
        var droppedForeign = 0
        if (chip != null) {
            // Like the other writes, this trims foreign records from the tail until the message
            // fits or none remain.
            while (foreignKept.isNotEmpty() &&
                NdefIo.byteSizeOf(plannedUris.map { NdefRecord.createUri(it) } + foreignKept + listOf(productRec))
                > chip.userBytes) {
                foreignKept.removeAt(foreignKept.lastIndex)
                droppedForeign++
            }
        }
        val recs = plannedUris.map { NdefRecord.createUri(it) } + foreignKept + listOf(productRec)
        val msg = NdefMessage(recs.toTypedArray())
        val bytes = msg.toByteArray().size
        try {
            NdefIo.write(tag, msg)
        } catch (e: IOException) {
            if (chip != null && chip.ndefOnly) throw IOException(classicWriteHint(chip, e))
            val state = runCatching { readProtection(tag) }.getOrNull()
            if (state?.auth0 != null && state.auth0 != 0xFF)
                throw IOException("" + state.auth0 + "" + e.message)
            throw e
        }
        // An empty array marks that neither CFR nor encrypted bytes were written.
        return WriteResult(chip, uid, bytes, emptyList(), ByteArray(0), droppedForeign)
    }

    fun read(tag: Tag): ReadResult {
        // The low-level probe runs in its own session before the NDEF read.
        val ll = readLowLevel(tag)
        val chip = ll.chip
        val uid = tag.id.toHex().replace(" ", "")
        val ndef = NdefIo.readAll(tag)
        var record: ClearFlowRecord? = null
        var priceB64: String? = null
        // This local shadows the constructor's catalogVersion, so the result reports the tag's
        // value, or 0 when there is no CFR or decoding failed.
        var catalogVersion = 0
        // Decoding runs only when NdefIo found a CFR record; an encrypted-only tag leaves record
        // null and sets encBlob.
        ndef.cfr?.let { bytes ->
            try {
                val decoded = CfrCodec.decodeFull(bytes, book)
                record = decoded.record
                catalogVersion = decoded.catalogVersion
                // NO_WRAP keeps the Base64 price on one line; it is null when the CFR carries no
                // price.
                priceB64 = decoded.priceEnc?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            } catch (e: CfrCodec.CfrException) {
                // CFR 解码失败时 record 保持 null
            }
        }
        // 锁位读取成功时，用机读锁定页修正可写状态：用户区有锁定页即视为不可写
        val ranges = ll.lockedRanges
        val machineReliable = ranges != null
        // A locked range counts when it overlaps the user pages. With user pages 4..129, range
        // 0..3 does not overlap, but 2..5 does.
        val userLocked = chip != null && ranges?.any { it.last >= chip.userPageStart && it.first <= chip.userPageEnd } == true
        // Lock bits can only turn writable off, never on. When they are unreadable, the NDEF flag
        // stands alone.
        val writable = if (machineReliable) ndef.writable && !userLocked else ndef.writable

        // describeLock is used only when both the locked ranges and the chip are known.
        val lockSummary = when {
            ranges == null -> if (chip?.family == ChipFamily.MIFARE_CLASSIC) ""
                else ""
            chip == null -> ""
            else -> LockConfig.describeLock(chip, ranges)
        }

        // The arguments are positional and follow ReadResult's field order; machineReliable
        // becomes lockReliable.
        return ReadResult(chip, uid, record, ndef.uri, ndef.cfr, ndef.enc,
            ndef.records, ndef.totalBytes, ndef.maxSize, writable, machineReliable, lockSummary,
            priceB64, catalogVersion,
            ll.counter, ll.signatureValid)
    }

    private fun uriOverhead(uri: String): Int {
        val n = uri.toByteArray(Charsets.UTF_8).size
        // A 25-byte URL gives 1 + 3 + 25 + 4 = 33; multibyte characters count by their UTF-8 size.
        return 1 + 3 + n + 4   // URI 字节数 + 估算的 8 字节记录开销
    }
}
