/*
 * Runs one pending NFC action against a tapped tag and wraps its result as a UI outcome. When the
 * action names a required capability, it first checks the detected chip family and rejects a
 * mismatch. It then builds one TagIo from the current catalog code book, base URL and catalog
 * version, which most branches share. Each PendingOp variant maps to a TagIo, NdefIo or
 * MifareClassicIo call. Every exception, including the thrown IOExceptions, ends up as a failed
 * Result, while PendingOp.None gives a successful null.
 */
package com.telletia.nfc.ui

import android.nfc.NdefMessage
import android.nfc.Tag
import android.util.Base64
import com.telletia.nfc.codec.CfrCodec
import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.nfc.MifareClassicIo
import com.telletia.nfc.nfc.NdefIo
import com.telletia.nfc.nfc.TagIo
import java.io.IOException

internal suspend fun runTagOperation(
    op: PendingOp,
    model: MainViewModel,
    tag: Tag
): Result<MainViewModel.Outcome?> = runCatching {
    // NFC 型号把关：动作要求特定芯片族，先嗅探在场标签，不符则拒绝（带目标/实测名）。
    op.requiredCapability?.let { cap ->
        val present = model.detectTappedChip(tag)
        // This fails when sniffing finds no chip (null) or a chip that lacks the capability. The
        // message receives both the wanted capability and the detected family, which may be null.
        if (present == null || !present.satisfies(cap)) throw IOException(model.familyMismatchMessage(cap, present))
    }
    val book = model.catalogRepo.codeBook()
    // The version is narrowed to Int so it can be compared with the catalogVersion embedded in a
    // read record below.
    val currentVer = model.catalogRepo.currentVersion().toInt()
    val tio = TagIo(book, ServiceLocator.baseUrl, currentVer)
    when (op) {
        // 读：记录内嵌写入时的目录版本，若与本机当前版本不同则改用该版本的码本重新解码，解码失败时沿用原记录。
        is PendingOp.Read -> {
            val r = tio.read(tag)
            val raw = r.rawCfr
            // A re-decode needs four things: a decoded record, a nonzero embedded version (0
            // counts as none recorded), a version that differs from this device's, and raw CFR
            // bytes. For example, a tag written under version 3 and read on a device at version 5
            // is decoded again with version 3's code book.
            val finalRecord = if (r.record != null && r.catalogVersion != 0 &&
                r.catalogVersion != currentVer && raw != null
            ) {
                // Only the decode is wrapped in the inner runCatching. An exception from fetching
                // the versioned code book escapes to the outer one and fails the whole read.
                val vbook = model.catalogRepo.codeBookForVersion(r.catalogVersion)
                runCatching { CfrCodec.decodeFull(raw, vbook).record }
                    .getOrNull() ?: r.record
            } else r.record
            MainViewModel.Outcome.Read(r.copy(record = finalRecord))
        }
        is PendingOp.Verify -> MainViewModel.Outcome.Verify(tio.read(tag))
        is PendingOp.Advanced -> MainViewModel.Outcome.Advanced(tio.readAdvanced(tag))
        is PendingOp.Lock -> MainViewModel.Outcome.Lock(tio.lock(tag))
        is PendingOp.WriteNdef -> {
            val toWrite = if (op.appendMode) {
                // 保留原有并追加：先读出原有 NDEF records（读取失败则不写），再拼接新 records。
                val existing = NdefIo.readRawMessage(tag)?.records?.toList().orEmpty()
                NdefIo.mergeAppend(existing, op.records)
            } else op.records
            NdefIo.write(tag, NdefMessage(toWrite.toTypedArray()))
            // The count is of the merged list, so in append mode it includes the records that were
            // already on the tag.
            MainViewModel.Outcome.Simple("✓ 通用 NDEF 写入成功（${toWrite.size} 条记录${if (op.appendMode) "，已保留原有并追加" else ""}）")
        }
        is PendingOp.Write -> {
            // The price blob is null when no Base64 price was given; otherwise it is decoded
            // without line wrapping.
            val priceBlob = op.priceEncBase64?.let { Base64.decode(it, Base64.NO_WRAP) }
            val w = tio.write(tag, op.record, priceBlob, op.writeLink, op.appendMode, op.customUrl)
            // Enabling the counter is best effort, and its failure is ignored so a finished write
            // still reports success. The lock note is computed only after the write and receives
            // the write result.
            runCatching { tio.setCounterEnabled(tag, true) }
            MainViewModel.Outcome.Write(w.copy(lockNote = model.lockNote(tio, tag, op.lockMode, w)), op)
        }
        is PendingOp.WriteEncrypted -> {
            // Same flow as the plain write, but the encrypted blob and the optional plaintext are
            // passed through as given.
            val w = tio.writeEncrypted(tag, op.encBlob, op.record.clientRecordId, op.writeLink, op.appendMode, op.customUrl, op.plainText)
            runCatching { tio.setCounterEnabled(tag, true) }
            MainViewModel.Outcome.WriteEnc(w.copy(lockNote = model.lockNote(tio, tag, op.lockMode, w)), op)
        }
        is PendingOp.WritePlainText -> {
            val w = tio.writePlainText(tag, op.plainText, op.record.clientRecordId, op.writeLink, op.appendMode, op.customUrl)
            runCatching { tio.setCounterEnabled(tag, true) }
            MainViewModel.Outcome.WritePlain(w.copy(lockNote = model.lockNote(tio, tag, op.lockMode, w)), op)
        }
        is PendingOp.SetPassword -> {
            tio.setPassword(tag, op.password, op.pack, op.auth0Page, op.protReadAndWrite, op.authLim, op.cfgLock)
            MainViewModel.Outcome.Simple("✓ 已设置分区密码保护（AUTH0=页 ${op.auth0Page}${if (op.cfgLock) "，配置已永久锁定(CFGLCK)" else ""}，请牢记密码）")
        }
        is PendingOp.RemovePassword -> {
            tio.removePassword(tag)
            MainViewModel.Outcome.Simple("✓ 已移除密码保护")
        }
        is PendingOp.ReadProtection -> MainViewModel.Outcome.Protection(tio.readProtection(tag))
        is PendingOp.Authenticate -> {
            val pack = tio.authenticate(tag, op.password)
            MainViewModel.Outcome.Simple("✓ 密码正确（PACK=$pack）")
        }
        is PendingOp.ReadPage -> {
            val hex = tio.readRawPage(tag, op.page, op.password)
            MainViewModel.Outcome.Simple("页 ${op.page} = $hex")
        }
        is PendingOp.WritePage -> {
            tio.writeRawPage(tag, op.page, op.data, op.password)
            MainViewModel.Outcome.Simple("✓ 已写入页 ${op.page}")
        }
        PendingOp.Erase -> {
            tio.eraseTag(tag)
            MainViewModel.Outcome.Simple("✓ 已擦除（写入空 NDEF，留 1 条空记录）")
        }
        PendingOp.Format -> {
            // The page count shown is whatever formatTag returns.
            val n = tio.formatTag(tag)
            MainViewModel.Outcome.Simple("✓ 已格式化（清零 $n 个用户页 · 0 条记录）")
        }
        is PendingOp.SetCounter -> {
            tio.setCounterEnabled(tag, op.enabled)
            MainViewModel.Outcome.Simple("✓ 计数器已${if (op.enabled) "开启" else "关闭"}")
        }
        is PendingOp.ConfigMirror -> {
            tio.configureMirror(tag, op.mode, op.page, op.byteOffset)
            MainViewModel.Outcome.Simple("✓ 镜像已配置（${op.mode}）")
        }
        // 从 fromPage 起将分区永久锁定为只读（不可逆）。
        is PendingOp.LockPartition -> {
            // The reported page range comes from the returned range, not from op.fromPage.
            val r = tio.lockPartition(tag, op.fromPage)
            MainViewModel.Outcome.Simple("✓ 已永久锁定分区：页 ${r.first}–${r.last}（只读，不可逆）")
        }
        // 自定义起止页锁定（永久只读，不可逆）。
        is PendingOp.LockRange -> {
            val r = tio.lockWrittenRange(tag, op.startPage, op.endPage)
            MainViewModel.Outcome.Simple("✓ 已永久锁定页 ${r.first}–${r.last}（只读，不可逆）")
        }
        // 全量内存转储。
        is PendingOp.DumpMemory -> MainViewModel.Outcome.Dump(tio.dumpMemory(tag))
        // Mifare Classic 全部扇区读取（使用给定密钥）。
        is PendingOp.ReadClassicSectors -> MainViewModel.Outcome.ClassicSectors(MifareClassicIo(tag).readAllSectors(op.keys))
        // 写 Classic 块（useKeyB 为真时用 B 密钥）。
        is PendingOp.WriteClassicBlock -> {
            MifareClassicIo(tag).writeBlock(op.block, op.data, op.key, op.useKeyB)
            MainViewModel.Outcome.Simple("✓ 已写入块 ${op.block}")
        }
        // 将 Classic 扇区锁为永久只读（不可逆）。
        is PendingOp.LockClassicSector -> {
            MifareClassicIo(tag).lockSectorReadOnly(op.sector, op.key, op.useKeyB)
            MainViewModel.Outcome.Simple("🔒 扇区 ${op.sector} 已永久锁定为只读（不可逆）。可读回该扇区核实数据仍在、写入将被拒绝。")
        }
        // 发送原始命令。
        is PendingOp.RawCommand -> MainViewModel.Outcome.Raw(tio.sendRawCommand(tag, op.command))
        // 克隆第一步：读出源标签的原始 NDEF 消息。
        is PendingOp.CloneRead -> {
            // The message is handed out in the outcome. CloneWrite later reads
            // model.clonedMessage, not this outcome.
            val msg = tio.readNdefMessage(tag) ?: throw IOException("源标签无 NDEF 数据，无法克隆")
            MainViewModel.Outcome.CloneRead(msg, msg.records.size)
        }
        // 克隆第二步：把先前读出的 NDEF 原样写入本（目标）标签。
        is PendingOp.CloneWrite -> {
            // If no source message is held in the model, this throws before the target tag is
            // touched.
            val msg = model.clonedMessage ?: throw IOException("请先读取源标签")
            tio.writeNdefMessage(tag, msg)
            MainViewModel.Outcome.Simple("✓ 已克隆 ${msg.records.size} 条记录到目标标签")
        }
        // No pending action gives a successful null outcome, not a failure.
        PendingOp.None -> null
    }
}
