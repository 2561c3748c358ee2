/*
 * Arms a plaintext-tag Write, first encrypting any sale or final price through authRepo when one
 * is given. This follows the same order as the structured Write: check login, set busy and a
 * status on _ui, await encryptPrice, then arm on success or set an error on failure.
 */
package com.telletia.nfc.ui

import com.telletia.nfc.codec.ClearFlowRecord
import retrofit2.HttpException

/**
 * Arms the **plaintext-tag** Write. When a sale/final price is present it is encrypted first
 * (login required) and the encrypted price goes along with the Write; `null` prices skip that
 * round-trip.
 */
internal suspend fun MainViewModel.armWritePlainTextTask(
    saleCents: Int?,
    finalCents: Int?,
    record: ClearFlowRecord,
    plainText: String,
    lockMode: LockMode,
    writeLink: Boolean,
    appendMode: Boolean,
    customUrl: String?,
) {
    // With both prices null the op is armed at once with a null envelope, with no login check and
    // no network call.
    if (saleCents == null && finalCents == null) {
        arm(
            PendingOp.WritePlainText(record, plainText, null, lockMode, writeLink, appendMode, customUrl),
            "请将标签靠近手机以写入【纯文本标签】…",
        )
        return
    }

    if (!authRepo.isLoggedIn) {
        _ui.value = _ui.value.copy(showLoginDialog = true, error = "录入价格需先登录")
        return
    }

    _ui.value = _ui.value.copy(busy = true, status = "正在加密价格…", error = null)
    // On success, busy is cleared on the latest _ui state before arming, and the returned envelope
    // is placed in the op.
    authRepo.encryptPrice(saleCents, finalCents).onSuccess { env ->
        val state = _ui.value
        _ui.value = state.copy(busy = false)
        arm(
            PendingOp.WritePlainText(record, plainText, env, lockMode, writeLink, appendMode, customUrl),
            "请将标签靠近手机以写入【纯文本标签】…",
        )
    }.onFailure { err ->
        val is401 = err is HttpException && err.code() == 401
        // A 401 HttpException gets the re-login text, while every other failure shows err.message.
        val msg =
            when {
                is401 -> "登录已过期，请重新登录后再录入价格"

                else -> "价格加密失败（需联网）：${err.message}"
            }
        val state = _ui.value
        // showLoginDialog is only ever turned on here, never off.
        _ui.value =
            state.copy(
                busy = false,
                error = msg,
                showLoginDialog = state.showLoginDialog || is401,
            )
    }
}
