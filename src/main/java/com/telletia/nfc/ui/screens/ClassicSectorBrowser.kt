package com.telletia.nfc.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telletia.nfc.nfc.MifareClassicIo
import com.telletia.nfc.nfc.hexBytes
import com.telletia.nfc.ui.MainViewModel

/**
 * Mifare Classic 扇区浏览：密钥字典、用字典读取全部扇区、选块写入（尾块先确认）、扇区永久只读。
 */
@Composable
fun ClassicSectorBrowser(viewModel: MainViewModel, navController: NavHostController) {
    val ui by viewModel.ui.collectAsState()
    val keys by viewModel.classicKeys.collectAsState()
    var newKey by remember { mutableStateOf("") }
    var target by remember { mutableStateOf<WriteTarget?>(null) }
    var data by remember { mutableStateOf("") }
    var inputError by remember { mutableStateOf<String?>(null) }
    var confirmTrailer by remember { mutableStateOf(false) }

    fun write(t: WriteTarget, bytes: ByteArray) {
        val sector = ui.classicSectors?.firstOrNull { s -> t.block in s.firstBlock until s.firstBlock + s.blocksHex.size }
        viewModel.armWriteClassicBlock(t.block, bytes, MifareClassicIo.parseKey(t.sectorKeyHex!!)!!, sector?.authKeyType == "B")
    }

    Column(
        Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        inputError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OpStatusCard(ui)

        InfoCard("密钥字典（${keys.size}）") {
            keys.forEach { k ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(k, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.removeClassicKey(k) }) { Text("删除") }
                }
            }
            TextRow("新密钥（12 位十六进制）", newKey) { newKey = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.addClassicKey(newKey); newKey = "" }) { Text("添加密钥") }
                Button(onClick = { viewModel.armReadClassicSectors(keys.mapNotNull { MifareClassicIo.parseKey(it) }) }) { Text("读取全部扇区") }
            }
        }

        ui.classicSectors?.forEach { s ->
            InfoCard("扇区 ${s.sector} · " + (s.authKeyType?.let { "密钥 $it ${s.keyHex}" } ?: "未认证")) {
                s.blocksHex.forEachIndexed { i, hex ->
                    val block = s.firstBlock + i
                    val trailer = i == s.blocksHex.lastIndex
                    Text(
                        "%03d  %s%s".format(block, hex, if (trailer) "  (尾块)" else ""),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth().clickable {
                            target = WriteTarget(block, hex, trailer, s.keyHex); data = hex.replace(" ", "")
                        },
                    )
                }
                if (s.authKeyType != null) {
                    OutlinedButton(onClick = {
                        viewModel.armLockClassicSector(s.sector, MifareClassicIo.parseKey(s.keyHex!!)!!, s.authKeyType == "B")
                    }) { Text("永久锁定为只读") }
                }
            }
        }

        target?.let { t ->
            InfoCard("写入块 ${t.block}" + if (t.isTrailer) "（尾块：密钥与访问位）" else "") {
                Text("当前：${t.currentHex}", style = MaterialTheme.typography.bodySmall)
                TextRow("新数据（32 位十六进制）", data) { data = it }
                Button(onClick = {
                    val bytes = hexBytes(data, 16)
                    inputError = if (bytes == null) "块数据需 32 位十六进制" else if (t.sectorKeyHex == null) "该扇区未认证" else null
                    if (inputError == null) { if (t.isTrailer) confirmTrailer = true else write(t, bytes!!) }
                }) { Text("写入") }
            }
        }

        OutlinedButton(onClick = { viewModel.cancel(); navController.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text("返回") }
    }

    if (confirmTrailer) {
        AlertDialog(
            onDismissRequest = { confirmTrailer = false },
            confirmButton = {
                TextButton(onClick = { confirmTrailer = false; target?.let { write(it, hexBytes(data, 16)!!) } }) { Text("确认写入") }
            },
            dismissButton = { TextButton(onClick = { confirmTrailer = false }) { Text("取消") } },
            title = { Text("写入尾块？") },
            text = { Text("尾块保存密钥与访问位，写错会使扇区永久无法访问。") },
        )
    }
}
