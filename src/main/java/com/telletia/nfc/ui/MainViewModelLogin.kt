package com.telletia.nfc.ui

internal suspend fun MainViewModel.runLogin(email: String, password: String) {
    // Sets busy and clears the previous error; both result branches below set busy back to false.
    _ui.value = _ui.value.copy(busy = true, errorMessage = null)
    authRepo.login(email, password)
        .onSuccess {
            _ui.value = _ui.value.copy(
                busy = false,
                statusMessage = "已登录：${authRepo.currentEmail}（${authRepo.currentRole}）",
                currentUserEmail = authRepo.currentEmail,
                canViewPrice = authRepo.canViewPrices,
                showLoginDialog = false,
            )
        }
        .onFailure { _ui.value = _ui.value.copy(busy = false, errorMessage = "登录失败：${it.message}") }
}
