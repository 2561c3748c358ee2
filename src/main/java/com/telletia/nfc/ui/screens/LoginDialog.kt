package com.telletia.nfc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/** 登录 / 注册对话框；注册时另填显示名。 */
@Composable
fun LoginDialog(
    busy: Boolean,
    error: String?,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    var register by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (register) "注册" else "登录") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TextRow("邮箱", email) { email = it }
                TextRow("密码", password) { password = it }
                if (register) TextRow("显示名（可选）", displayName) { displayName = it }
                if (busy) CircularProgressIndicator()
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                TextButton(onClick = { register = !register }) { Text(if (register) "已有账号？去登录" else "没有账号？注册") }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (register) onRegister(email, password, displayName) else onLogin(email, password) },
                enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
            ) { Text(if (register) "注册" else "登录") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
    )
}
