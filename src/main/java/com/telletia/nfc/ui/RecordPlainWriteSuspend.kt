/*
 * Logs a PLAIN write with its byte count, lock mode and client record id, then passes the
 * repository result to appendSyncNote as a 写入 note.
 */
package com.telletia.nfc.ui

import com.telletia.nfc.nfc.TagIo

/** Write event with tag type PLAIN. */
suspend fun MainViewModel.recordPlainWriteSuspend(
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
        action = "PLAIN",
    )
    appendSyncNote(c, "写入")
}
