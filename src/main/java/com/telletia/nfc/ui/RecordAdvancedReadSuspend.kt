package com.telletia.nfc.ui

import com.telletia.nfc.nfc.TagIo

/**
 * Read-side event for advanced tags; no client record id is attached.
 */
suspend fun MainViewModel.recordAdvancedReadSuspend(info: TagIo.AdvancedInfo) {
    val c = eventRepo.recordRead(
        tagUid = info.tagUid,
        chip = info.chip?.displayName,
        ntagCounter = info.counter,
        authenticityVerified = info.signatureValid,
        clientRecordId = null,
    )
    appendSyncNote(c, "读取")
}
