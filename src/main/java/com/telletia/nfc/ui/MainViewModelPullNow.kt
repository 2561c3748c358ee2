/*
 * Pulls records from the server on demand and puts progress, then a record count or failure
 * reason, into the UI state. Without a login it shows the login dialog instead.
 */
package com.telletia.nfc.ui

internal suspend fun MainViewModel.pullNowState() {
    if (!authRepo.isLoggedIn) {
        _ui.value = _ui.value.copy(
            error = "拉取需先登录",
            showLoginDialog = true,
        )
        return
    }

    _ui.value = _ui.value.copy(
        status = "正在从服务器拉取…",
    )

    // Success clears any earlier error.
    recordRepo.pullNow().fold(
        onSuccess = { count ->
            _ui.value = _ui.value.copy(
                status = "已拉取 $count 条记录",
                error = null,
            )
        },
        onFailure = { error ->
            _ui.value = _ui.value.copy(
                error = "拉取失败：" + syncFailureReason(error),
                status = "拉取失败",
            )
        },
    )
}
