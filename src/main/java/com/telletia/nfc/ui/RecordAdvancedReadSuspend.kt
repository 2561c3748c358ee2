/*
 * Logs an advanced-tag read to the event repository, then reports the result through
 * appendSyncNote.
 */
package com.telletia.nfc.ui

import com.telletia.nfc.nfc.TagIo

/**
 * Read-side event for advanced tags; no client record id is attached.
 */
suspend fun MainViewModel.recordAdvancedReadSuspend(info: TagIo.AdvancedInfo) {
    // A null chip yields a null chipType.
    val c = eventRepo.recordRead(
        tagUid = info.tagUid,
        chipType = info.chip?.displayName,
        counter = info.counter,
        signatureValid = info.signatureValid,
        clientRecordId = null,
    )
    appendSyncNote(c, "读取")
}
