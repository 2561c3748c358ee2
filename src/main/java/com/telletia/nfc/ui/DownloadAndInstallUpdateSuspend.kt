package com.telletia.nfc.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.downloadAndInstallUpdate(app: Application, url: String) {
    viewModelScope.launch {
        _ui.value = _ui.value.copy(updateBusy = true, updateProgressPct = 0, updateProgressBytes = 0L, updateError = null)
        val file = withContext(Dispatchers.IO) { downloadApkSuspend(app, url) }
        if (file == null) {
            _ui.value = _ui.value.copy(
                updateBusy = false, updateError = "下载失败，请改用浏览器下载安装。"
            )
            return@launch
        }
        _ui.value = _ui.value.copy(updateBusy = false)
        val result = runCatching { launchInstaller(app, file) }
        val err = result.exceptionOrNull()
        if (err != null) {
            _ui.value = _ui.value.copy(updateError = "无法调起安装：${err.message}")
        }
    }
}
