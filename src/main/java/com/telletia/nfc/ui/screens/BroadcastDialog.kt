package com.telletia.nfc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telletia.nfc.data.remote.BroadcastDto

/** 一条未读广播；[remainingSeconds] 是其后仍在排队的广播数。 */
@Composable
fun BroadcastDialog(broadcast: BroadcastDto, remainingSeconds: Int, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(broadcast.title ?: "通知") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(broadcast.body)
                if (remainingSeconds > 0) {
                    Text("还有 $remainingSeconds 条未读", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(if (remainingSeconds > 0) "下一条" else "知道了") } },
    )
}
