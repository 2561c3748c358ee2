/*
 * Turns a structured Write request into an armed pending operation by one of three paths: encrypt
 * the whole record, write cleartext with no prices, or write cleartext with an encrypted price
 * envelope. Both encrypting paths check authRepo login first, set busy and a status on the shared
 * _ui state, and then suspend on the authRepo call. On success they clear busy and call arm with a
 * PendingOp and a tag prompt. On failure they clear busy, set an error, and raise the login dialog
 * only for HTTP 401.
 */
package com.telletia.nfc.ui

import android.util.Base64
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.codec.PlainTextRenderer
import retrofit2.HttpException

/**
 * Arms a structured **Write**.
 *
 * When [encryptRecord] is on, the *entire* record is encrypted and written as an encrypted blob
 * ({@link PendingOp.WriteEncrypted}) instead of cleartext; this requires a login.
 *
 * Otherwise, when a sale/final price is supplied the prices are encrypted first (login required)
 * before the Write is armed; `null` prices skip that round-trip.
 */
internal suspend fun MainViewModel.armWriteTask(
    encryptRecord: Boolean,
    saleCents: Int?,
    finalCents: Int?,
    record: ClearFlowRecord,
    plaintextKeys: Set<String>,
    lockMode: LockMode,
    writeLink: Boolean,
    appendMode: Boolean,
    customUrl: String?,
    plainTextSel: String?,
) {
    // When encryptRecord is true this block always returns, so the price-only paths below never
    // run for it.
    if (encryptRecord) {
        if (!authRepo.isLoggedIn) {
            _ui.value = _ui.value.copy(showLoginDialog = true, error = "加密整条记录需先登录")
            return
        }
        _ui.value = _ui.value.copy(
            busy = true,
            status = "正在加密整条记录…",
            error = null,
        )
        // Prices are merged only if at least one is non-null. For example, saleCents=1999 and
        // finalCents=null give salePrice 1999, finalPrice null and currency "CNY". With both null,
        // the record keeps its own prices and currency.
        val full =
            if (saleCents == null && finalCents == null) {
                record
            } else {
                record.copy(salePrice = saleCents, finalPrice = finalCents, currency = "CNY")
            }
        // The record handed to encryption has the [plaintextKeys] cleared.
        val recordToEncrypt = PlainTextRenderer.cleared(full, plaintextKeys)
        // The encrypted record comes back as base64.
        authRepo.encryptRecord(recordToEncrypt).onSuccess { blobBase64 ->
            val fullBlob = Base64.decode(blobBase64, Base64.NO_WRAP)
            // _ui is read again after the suspend call so that only busy is changed on the current
            // state.
            val state = _ui.value
            _ui.value = state.copy(busy = false)
            // A null or blank selection becomes null, so "  " arms no plain text.
            val plainTextContent = plainTextSel?.takeUnless { it.isBlank() }
            // The op carries the merged record with its plaintext keys intact alongside the blob,
            // and the prompt text depends on whether any plaintext keys were given.
            arm(
                PendingOp.WriteEncrypted(
                    record = full,
                    encBlob = fullBlob,
                    lockMode = lockMode,
                    writeLink = writeLink,
                    appendMode = appendMode,
                    customUrl = customUrl,
                    plainText = plainTextContent,
                ),
                if (plaintextKeys.isNotEmpty()) {
                    "请将标签靠近手机以写入【部分明文 + 加密记录】（建议 NTAG215/216）…"
                } else {
                    "请将标签靠近手机以写入【加密记录】（建议 NTAG215/216）…"
                },
            )
        }.onFailure { err ->
            val is401 = err is HttpException && err.code() == 401
            // Only a retrofit HttpException with code 401 gets the re-login message. Any other
            // failure, including non-HTTP errors, shows err.message.
            val msg =
                when {
                    is401 -> "登录已过期，请重新登录后再加密记录"

                    else -> "记录加密失败（需联网且管理员已设解析口令）：${err.message}"
                }
            val state = _ui.value
            // The dialog flag is OR-ed, so a failure that is not a 401 never closes an already
            // open login dialog.
            _ui.value =
                state.copy(
                    busy = false,
                    error = msg,
                    showLoginDialog = state.showLoginDialog || is401,
                )
        }
        return
    }

    // With no prices there is no network call and no login check, and the Write is armed with a
    // null envelope.
    if (saleCents == null && finalCents == null) {
        arm(
            PendingOp.Write(record, null, lockMode, writeLink, appendMode, customUrl),
            "请将标签靠近手机以写入…",
        )
        return
    }

    // Login is required only when at least one price is present.
    if (!authRepo.isLoggedIn) {
        _ui.value = _ui.value.copy(showLoginDialog = true, error = "录入价格需先登录")
        return
    }

    _ui.value = _ui.value.copy(busy = true, status = "正在加密价格…", error = null)
    // The nullable prices are passed as they are, so one of them may still be null here.
    authRepo.encryptPrice(saleCents, finalCents).onSuccess { env ->
        val state = _ui.value
        _ui.value = state.copy(busy = false)
        arm(
            PendingOp.Write(record, env, lockMode, writeLink, appendMode, customUrl),
            "请将标签靠近手机以写入…",
        )
    }.onFailure { err ->
        val is401 = err is HttpException && err.code() == 401
        val msg =
            when {
                is401 -> "登录已过期，请重新登录后再加密价格"

                else -> "价格加密失败（需联网）：${err.message}"
            }
        val state = _ui.value
        _ui.value =
            state.copy(
                busy = false,
                error = msg,
                showLoginDialog = state.showLoginDialog || is401,
            )
    }
}
