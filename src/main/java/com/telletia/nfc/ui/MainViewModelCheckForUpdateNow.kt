/*
 * Compares the fetched version code with the caller's curCode and, unlike the background check,
 * ignores dismissed versions.
 */
package com.telletia.nfc.ui

import android.app.Application

import com.telletia.nfc.data.ServiceLocator

/** 立即查询更新，并以状态文字和 Toast 提示结果或错误。 */
internal suspend fun MainViewModel.checkForUpdateNowTask(cur: String, app: Application, curCode: Int) {
    // Clears any earlier error before the new check starts.
    _ui.value = _ui.value.copy(status = "正在检查更新…（当前 $cur）", error = null)
    android.widget.Toast.makeText(app, "正在检查更新…", android.widget.Toast.LENGTH_SHORT).show()
    runCatching { ServiceLocator.api.appVersion() }
        .onSuccess { v ->
            val url = v.apkUrl
            // A newer code with no APK link counts as up to date. For example, code 300 against
            // 250 with a blank link shows the up-to-date message.
            if (v.versionCode > curCode && !url.isNullOrBlank()) {
                _ui.value = _ui.value.copy(
                    status = "发现新版本 ${v.versionName}（当前 $cur）",
                    updateInfo = v,
                )
            } else {
                val msg = "已是最新版本（当前 $cur）"
                _ui.value = _ui.value.copy(status = msg)
                android.widget.Toast.makeText(app, msg, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        .onFailure { e ->
            val msg = "检查更新失败：" + (e.message ?: e.javaClass.simpleName)
            // Failure sets only the error, so the status line still shows the checking text.
            _ui.value = _ui.value.copy(
                error = "$msg。请确认手机能联网访问服务器。",
            )
            android.widget.Toast.makeText(app, msg, android.widget.Toast.LENGTH_LONG).show()
        }
}
