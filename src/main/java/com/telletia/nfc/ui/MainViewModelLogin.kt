/*
 * Signs in through authRepo, setting busy before the call and clearing it on both success and
 * failure.
 */
package com.telletia.nfc.ui

internal suspend fun MainViewModel.runLogin(email: String, password: String) {
    _ui.value = _ui.value.copy(busy = true, error = null)
    authRepo.login(email, password)
        .onSuccess {
            // Email, role and price permission are read back from authRepo after success, and the
            // login dialog is closed.
            _ui.value = _ui.value.copy(
                busy = false,
                status = "已登录：${authRepo.currentEmail}（${authRepo.currentRole}）",
                loggedInEmail = authRepo.currentEmail,
                canViewPrices = authRepo.canViewPrices,
                showLoginDialog = false,
            )
        }
        .onFailure { _ui.value = _ui.value.copy(busy = false, error = "登录失败：${it.message}") }
}
