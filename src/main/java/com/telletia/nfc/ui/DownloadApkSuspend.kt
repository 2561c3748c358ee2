/*
 * Runs downloadApk inside runCatching, so any thrown failure returns null instead of propagating.
 */
package com.telletia.nfc.ui

import android.app.Application
import java.io.File

/**
 * Blocking helper: download the APK with progress reporting to [_ui].
 * Returns the downloaded file or null on failure.
 */
suspend fun MainViewModel.downloadApkSuspend(app: Application, url: String): File? =
    runCatching {
        // Each callback writes a copy of the current UI state that changes only the progress
        // percentage and byte count.
        downloadApk(app, url) { pct, bytes ->
            _ui.value = _ui.value.copy(updateProgress = pct, updateDownloadedBytes = bytes)
        }
    }.getOrNull()
