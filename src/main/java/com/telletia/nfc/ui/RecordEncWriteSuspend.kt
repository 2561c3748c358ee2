/*
 * Logs an ENC write with its byte count, lock mode and client record id, then hands the repository
 * result to appendSyncNote.
 */
package com.telletia.nfc.ui

import com.telletia.nfc.nfc.TagIo

/** Write event with tag type ENC. */
suspend fun MainViewModel.recordEncWriteSuspend(
    w: TagIo.WriteResult,
    mode: String,
    rid: String,
) {
    val c = eventRepo.recordWrite(
        tagUid = w.tagUid,
        chipType = w.chip?.displayName,
        bytesWritten = w.bytesWritten,
        lockMode = mode,
        clientRecordId = rid,
        action = "ENC",
    )
    appendSyncNote(c, "写入")
}
