/*
 * Decodes Base64 text and decrypts it with RecordCrypto on the IO dispatcher, then writes either
 * the parsed record or an error into _ui, clearing the parsing flag in both cases.
 */
package com.telletia.nfc.ui

import android.util.Base64
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.codec.RecordCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decrypts a Base64-encoded record locally with the master password. */
internal suspend fun MainViewModel.runParseLastOffline(b64: String, masterPassword: String) {
    _ui.value = _ui.value.copy(parsing = true, error = null)
    val decrypted: ClearFlowRecord? = withContext(Dispatchers.IO) {
        val raw = Base64.decode(b64, Base64.NO_WRAP)
        RecordCrypto.decryptOffline(raw, masterPassword)
    }
    // Null is the only failure signal checked here; on failure any earlier parsedRecord stays in
    // the state.
    _ui.value = if (decrypted != null) {
        _ui.value.copy(
            parsing = false,
            status = "✓ 已离线解析加密记录",
            parsedRecord = decrypted,
        )
    } else {
        _ui.value.copy(
            parsing = false,
            error = "离线解析失败：主口令错误或密文损坏",
        )
    }
}
