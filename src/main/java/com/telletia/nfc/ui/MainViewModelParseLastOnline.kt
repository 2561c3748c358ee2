/*
 * Sends the blob and PIN to authRepo.parseRecord and stores the returned record or the failure
 * message in _ui, clearing parsing either way.
 */
package com.telletia.nfc.ui

/** Decrypts a Base64-encoded record through the auth repository using the PIN. */
internal suspend fun MainViewModel.runParseLastOnline(blob: String, pin: String) {
    _ui.value = _ui.value.copy(parsing = true, error = null)
    authRepo.parseRecord(blob, pin)
        .onSuccess {
            _ui.value = _ui.value.copy(
                parsing = false,
                status = "✓ 已解析加密记录",
                parsedRecord = it,
            )
        }
        .onFailure {
            // The earlier parsedRecord is kept on failure.
            _ui.value = _ui.value.copy(
                parsing = false,
                error = "解析失败：${it.message}（密码错误或服务器不可达，可改用离线主口令）",
            )
        }
}
