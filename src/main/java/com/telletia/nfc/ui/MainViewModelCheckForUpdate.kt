/*
 * Silently offers an update when the fetched version is above both a fixed code and the last
 * dismissed code, and has a download link.
 */
package com.telletia.nfc.ui

import com.telletia.nfc.data.ServiceLocator

internal suspend fun MainViewModel.checkForUpdateTask() {
    val v = runCatching { ServiceLocator.api.appVersion() }.getOrNull() ?: return
    if (v.versionCode > 249 && v.versionCode > settings.lastDismissedUpdateCode) {
        val url = v.apkUrl
        if (!url.isNullOrBlank()) _ui.value = _ui.value.copy(updateInfo = v)
    }
}
