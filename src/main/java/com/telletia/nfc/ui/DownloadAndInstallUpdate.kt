/*
 * Downloads an update APK off the main thread and then hands it to the installer. Download state
 * and any failure are reported through MainViewModel's ui state.
 */
package com.telletia.nfc.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.downloadAndInstallUpdate(app: Application, url: String) {
    viewModelScope.launch {
        // Resets the progress fields and clears any earlier error before the download starts.
        _ui.value = _ui.value.copy(updateDownloading = true, updateProgress = 0, updateDownloadedBytes = 0L, error = null)
        // A null file means the download failed; the ui then suggests installing through a browser
        // instead.
        val file = withContext(Dispatchers.IO) { downloadApkSuspend(app, url) }
        if (file == null) {
            _ui.value = _ui.value.copy(
                updateDownloading = false, error = "下载失败，请改用浏览器下载安装。"
            )
            return@launch
        }
        _ui.value = _ui.value.copy(updateDownloading = false)
        // An error from launching the installer is caught and shown as a message rather than
        // ending the coroutine with an exception.
        val result = runCatching { launchInstaller(app, file) }
        val err = result.exceptionOrNull()
        if (err != null) {
            _ui.value = _ui.value.copy(error = "无法调起安装：${err.message}")
        }
    }
}
