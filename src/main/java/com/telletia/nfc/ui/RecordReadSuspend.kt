/*
 * Logs a tag read, including its counter and signature check, and reports the repository result
 * through appendSyncNote.
 */
package com.telletia.nfc.ui

import com.telletia.nfc.nfc.TagIo

suspend fun MainViewModel.recordReadSuspend(rr: TagIo.ReadResult) {
    // The client record id is null when rr.record is null.
    val c = eventRepo.recordRead(
        tagUid = rr.tagUid,
        chipType = rr.chip?.displayName,
        counter = rr.counter,
        signatureValid = rr.signatureValid,
        clientRecordId = rr.record?.clientRecordId,
    )
    appendSyncNote(c, "读取")
}
