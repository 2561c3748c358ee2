/*
 * Runs a pending NFC operation against a discovered tag on the IO dispatcher, hands the result to
 * handleOutcome, and on success records write-type operations through eventRepo.
 */
package com.telletia.nfc.ui

import android.nfc.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.runTagDiscovered(op: PendingOp, tag: Tag) {
    _ui.value = _ui.value.copy(busy = true, error = null)
    val result = withContext(Dispatchers.IO) { runTagOperation(op, this@runTagDiscovered, tag) }
    handleOutcome(result)

    if (result.isSuccess) {
        // Maps each writing op to a log category; the lock variants all share LOCK, and any other
        // op yields null so nothing is recorded.
        val actionType = when (op) {
            is PendingOp.WriteNdef              -> "NDEF"
            is PendingOp.Erase                  -> "ERASE"
            is PendingOp.Format                 -> "FORMAT"
            is PendingOp.CloneWrite              -> "CLONE"
            is PendingOp.WritePage               -> "PAGE"
            is PendingOp.SetPassword,
            is PendingOp.RemovePassword          -> "PASSWORD"
            is PendingOp.Lock, is PendingOp.LockPartition, is PendingOp.LockRange -> "LOCK"
            is PendingOp.LockClassicSector       -> "LOCK"
            is PendingOp.WriteClassicBlock       -> "CLASSIC"
            else                                 -> null
        }
        if (actionType != null) {
            // Tag ID bytes become uppercase two-digit hex, e.g. bytes 0x04, 0xA1 give 04A1.
            val uid = tag.id.joinToString("") { "%02X".format(it) }
            val savedRule = eventRepo.recordWrite(uid, null, null, null, null, actionType)
            appendSyncNote(savedRule, "写入")
        }
    }
}
