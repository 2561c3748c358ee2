/*
 * Shows an update prompt for the version described by an AppVersionDto, and switches to a
 * download-progress view while a download runs. The caller owns all the state: it passes
 * downloading, progress and downloadedBytes, and it reacts through onDownload and onDismiss. A
 * mandatory update or a running download removes every way to close the dialog.
 */
package com.telletia.nfc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telletia.nfc.data.remote.AppVersionDto

@Composable
fun UpdateDialog(
    info: AppVersionDto,
    downloading: Boolean,
    progress: Int,
    downloadedBytes: Long = 0L,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Outside taps and back presses reach onDismiss only under the same condition that shows the
    // later button. The confirm button is disabled while downloading, so onDownload cannot fire
    // again.
    AlertDialog(
        onDismissRequest = { if (!info.mandatory && !downloading) onDismiss() },
        title = { Text("发现新版本 ${info.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "当前 0.1.249（249） → 新版本 ${info.versionName}（${info.versionCode}）",
                )
                if (!info.notes.isNullOrBlank()) {
                    // The !! cannot fail because the check above rules out null.
                    Text(info.notes!!, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (downloading) {
                    // A negative progress means the total size is unknown
                    if (progress < 0) {
                        // No fraction is passed, so the bar animates without showing a position.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        // For example, 5,242,880 bytes gives 5.0 MB after formatting to one
                        // decimal.
                        val mb = downloadedBytes / 1024.0 / 1024.0
                        Text(String.format("下载中 已下载 %.1f MB（完成后会自动调起安装）", mb), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Progress is a percent, so 37 fills 0.37 of the bar.
                        LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                        Text("下载中 $progress%（完成后会自动调起安装）", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onDownload, enabled = !downloading) { Text(if (downloading) "下载中…" else "立即更新") }
        },
        dismissButton = {
            if (!info.mandatory && !downloading) TextButton(onClick = onDismiss) { Text("稍后更新") }
        },
    )
}
