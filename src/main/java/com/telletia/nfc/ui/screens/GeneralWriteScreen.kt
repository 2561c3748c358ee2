/*
 * Builds a list of NDEF records (text, URI, MIME or Bluetooth OOB) in editable rows, shows the
 * encoded size against three byte thresholds, and hands the built records to
 * viewModel.armWriteNdef together with an append flag. All editing goes through one
 * SnapshotStateList of RecRow: the quick-template chips append to it, the template card replaces
 * it through applyRecords and reads it through currentRecords, and estBytes and the write button
 * both rebuild records from it. The template card's load, save, delete, import and export actions
 * are passed to the view model as callbacks, and export opens a share chooser.
 */
package com.telletia.nfc.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telletia.nfc.data.remote.NdefRecordDto
import com.telletia.nfc.data.remote.NdefTemplateDto
import com.telletia.nfc.ui.MainViewModel

/**
 * Each entry holds a chip label, a row type and the text the row starts with. Only the vCard entry
 * passes media; the chip handler turns an empty media into text/plain.
 */
private val TEMPLATES = listOf(
    Template("文本", "TEXT", ""),
    Template("网址", "URL", "https://"),
    Template("电话", "URL", "tel:"),
    Template("邮件", "URL", "mailto:"),
    Template("短信", "URL", "sms:"),
    Template("定位", "URL", "geo:0,0"),
    Template("Wi-Fi", "TEXT", "WIFI:T:WPA;S:网络名;P:密码;;"),
    Template("名片", "MIME", "BEGIN:VCARD\nVERSION:3.0\nN:姓;名\nTEL:13800000000\nEND:VCARD", media = "text/vcard"),
    Template("比特币", "URL", "bitcoin:"),
    Template("应用", "URL", "https://play.google.com/store/apps/details?id="),
    Template("地址导航", "URL", "geo:0,0?q="),
    Template("搜索", "URL", "https://www.google.com/search?q="),
    Template("紧急", "TEXT", "紧急医疗信息\n姓名：\n血型：\n过敏史：\n紧急联系人：\n电话："),
    Template("蓝牙", "BT", "AA:BB:CC:DD:EE:FF"),
)

/**
 * Keeps only hex digits in either case, so separators such as ':' or '-' are dropped. Anything
 * other than exactly 12 hex digits gives an empty array. Example: "AA:BB:CC:DD:EE:FF" gives bytes
 * AA BB CC DD EE FF, which are reversed to FF EE DD CC BB AA and prefixed with 08 00, for 8 bytes
 * in total.
 */
private fun btOobPayload(mac: String): ByteArray {
    val hex = mac.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
    if (hex.length != 12) return byteArrayOf()
    // Each pair of characters is parsed in base 16. toByte wraps values above 127 to negative
    // numbers but keeps the same bit pattern.
    val addr = ByteArray(6) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
    addr.reverse() // 数据块为蓝牙地址的字节反序
    // The length counts its own 2 bytes plus the 6 address bytes. It is written low byte first, so
    // 8 becomes 0x08, 0x00.
    val total = 8 // len(2)+地址(6) = 8
    return byteArrayOf((total and 0xFF).toByte(), ((total shr 8) and 0xFF).toByte()) + addr
}

@Composable
fun GeneralWriteScreen(viewModel: MainViewModel, navController: NavHostController) {
    val ui by viewModel.ui.collectAsState()
    val ctx = LocalContext.current
    // The list starts with one empty TEXT row. The editor, the size estimate and the write button
    // all read from it.
    val rows = remember { mutableStateListOf(RecRow("TEXT", "")) }
    val appendMode = remember { mutableStateOf(false) } // 默认整条覆盖；开启后读取→追加→写回
    val localNdef by viewModel.localNdefTemplates.collectAsState()
    val publicNdef by viewModel.publicNdefTemplates.collectAsState()
    // The Unit key makes the template refresh run once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { viewModel.refreshNdefTemplates() }

    Column(
        Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("通用写卡（任意 NDEF）", style = MaterialTheme.typography.headlineSmall)
        Text("用于写入文本/网址/电话/Wi-Fi/名片等通用 NFC 数据（非 ClearFLOW 产品记录）。",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // 记录模板：应用整套 / 保存当前为模板（本机）/ 加载后台（公共+本机）/ 删除 / 导出 / 导入
        NdefTemplateRow(
            local = localNdef, public = publicNdef,
            onApply = { recs -> applyRecords(rows, recs) },
            onSave = { name -> viewModel.saveLocalNdefTemplate(name, currentRecords(rows)) },
            onDelete = { name -> viewModel.deleteLocalNdefTemplate(name) },
            onImport = { uri -> viewModel.importNdefTemplatesFromUri(uri) },
            exportText = { asCsv -> viewModel.exportNdefTemplatesText(asCsv) },
        )

        Text("快捷模板", style = MaterialTheme.typography.titleSmall)
        // A chip appends a new row rather than replacing the current ones. The index it reports
        // points back into TEMPLATES.
        FlowChips(TEMPLATES.map { it.label }) { i ->
            val t = TEMPLATES[i]
            // An empty media becomes text/plain here, so the row already has a media type if the
            // user later switches it to MIME.
            rows.add(RecRow(t.type, t.prefix, t.media.ifEmpty { "text/plain" }))
        }

        // The index i is used both for the "记录 #" label and for removing this row, so removing a
        // row renumbers the rows after it.
        rows.forEachIndexed { i, row ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row {
                        Text("记录 #${i + 1} · ${row.type}", style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.secondary)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only three types are offered. A BT row shows all three buttons enabled,
                        // and once it is switched to another type there is no button to switch it
                        // back to BT.
                        listOf("TEXT", "URL", "MIME").forEach { t ->
                            OutlinedButton(onClick = { row.type = t }, enabled = row.type != t) {
                                Text(t)
                            }
                        }
                    }
                    if (row.type == "MIME") {
                        OutlinedTextField(row.media, { row.media = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("媒体类型 (Type)") })
                    }
                    if (row.type == "BT") {
                        Text("蓝牙配对（OOB）：填入设备 MAC 地址（如 AA:BB:CC:DD:EE:FF）。实验性，能否触发配对取决于手机。",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    OutlinedTextField(
                        row.value, { row.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(if (row.type == "BT") "MAC 地址" else "内容 (${row.type})") },
                    )
                    // The delete button is hidden while only one row remains, so this button can
                    // never empty the list.
                    if (rows.size > 1) OutlinedButton(onClick = { rows.removeAt(i) }) { Text("删除") }
                }
            }
        }
        OutlinedButton(onClick = { rows.add(RecRow("TEXT", "")) }, Modifier.fillMaxWidth()) { Text("添加记录") }

        val est = estBytes(rows)
        // Each pair is a byte threshold and the label shown for it. Example: est = 300 gives "✕213
        // ✓215 ✓216".
        val capText = listOf(144 to "213", 504 to "215", 888 to "216")
            .joinToString(" ") { (cap, name) -> if (est <= cap) "✓$name" else "✕$name" }
        Text(
            "估算占用：约 $est 字节  ·  $capText",
            color = if (est > 888) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = appendMode.value, onCheckedChange = { appendMode.value = it })
            Text("追加模式（保留标签上原有记录，把以上记录追加进去）", style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            "默认关闭=整条覆盖。开启后先读出标签原有的全部记录，再把上面这些记录追加到末尾一并写回（注意总容量不能超过芯片上限）。",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Rows with blank values are skipped. An invalid MIME type shows a toast, and
        // return@Button leaves the click handler, so nothing is armed. A BT row whose MAC does not
        // yield 12 hex digits still becomes a record, with an empty payload. Text records use the
        // language code "zh". If every row is blank, the click does nothing.
        Button(
            onClick = {
                val recs = rows.filter { it.value.isNotBlank() }.map { r ->
                    when (r.type) {
                        "URL" -> NdefRecord.createUri(r.value)
                        "MIME" -> runCatching { NdefRecord.createMime(r.media.ifBlank { "text/plain" }, r.value.toByteArray(Charsets.UTF_8)) }
                            .getOrElse { Toast.makeText(ctx, "媒体类型无效：${it.message}", Toast.LENGTH_SHORT).show(); return@Button }
                        "BT" -> NdefRecord.createMime("application/vnd.bluetooth.ep.oob", btOobPayload(r.value))
                        else -> NdefRecord.createTextRecord("zh", r.value)
                    }
                }
                if (recs.isNotEmpty()) viewModel.armWriteNdef(recs, appendMode.value)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (appendMode.value) "追加写入标签" else "写入标签") }

        // When both an error and a status exist, the error is shown.
        if (ui.status.isNotEmpty() || ui.error != null) {
            Card(Modifier.fillMaxWidth()) {
                Text(ui.error ?: ui.status, modifier = Modifier.padding(12.dp),
                    color = if (ui.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            }
        }
        // The view model's cancel is called before the screen is popped from the back stack.
        OutlinedButton(onClick = { viewModel.cancel(); navController.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text("取消") }
    }
}

/** 当前编辑的记录转成可保存为模板的 NdefRecordDto 列表 */
private fun currentRecords(rows: SnapshotStateList<RecRow>): List<NdefRecordDto> =
    rows.mapNotNull { r ->
        val v = r.value.trim()
        // Values are trimmed before saving, and empty ones are dropped. The lowercase type strings
        // are the ones applyRecords maps back to row types, so URL, MIME and BT rows keep their
        // types through a save and load.
        if (v.isEmpty()) null else when (r.type) {
            "BT" -> NdefRecordDto("bt", v)
            "URL" -> NdefRecordDto("url", v)
            "MIME" -> NdefRecordDto("mime", v, r.media.ifBlank { "text/plain" })
            else -> NdefRecordDto("text", v)
        }
    }

/** 把模板记录应用到编辑区（替换现有行） */
private fun applyRecords(rows: SnapshotStateList<RecRow>, recs: List<NdefRecordDto>) {
    // Clearing first means a loaded template replaces the whole editor rather than adding to it.
    rows.clear()
    // A null data becomes an empty string. "absolute-url" is loaded as a URL row, "empty" records
    // are skipped, and any unknown type falls back to a TEXT row.
    recs.forEach { r ->
        val data = r.data ?: ""
        when (r.recordType) {
            "absolute-url", "url" -> rows.add(RecRow("URL", data))
            "bt" -> rows.add(RecRow("BT", data))      // MAC 地址
            "mime" -> rows.add(RecRow("MIME", data, r.mediaType ?: "text/plain"))
            "empty" -> {}
            else -> rows.add(RecRow("TEXT", data))
        }
    }
    // This keeps at least one row. Example: a template made only of "empty" records still leaves
    // one blank TEXT row.
    if (rows.isEmpty()) rows.add(RecRow("TEXT", ""))
}

/** 估算写入后的 NDEF 消息大小（字节），用于容量提示 */
private fun estBytes(rows: SnapshotStateList<RecRow>): Int = runCatching {
    // Records are built the same way as in the write button, so the estimate counts the same
    // bytes. Any exception, such as an invalid MIME type, makes the whole estimate 0.
    val recs = rows.filter { it.value.isNotBlank() }.map { r ->
        when (r.type) {
            "URL" -> NdefRecord.createUri(r.value)
            "MIME" -> NdefRecord.createMime(r.media.ifBlank { "text/plain" }, r.value.toByteArray(Charsets.UTF_8))
            "BT" -> NdefRecord.createMime("application/vnd.bluetooth.ep.oob", btOobPayload(r.value))
            else -> NdefRecord.createTextRecord("zh", r.value)
        }
    }
    // With no records the result is 0, which avoids building an NdefMessage with no records.
    if (recs.isEmpty()) 0 else NdefMessage(recs.toTypedArray()).toByteArray().size
}.getOrDefault(0)

/**
 * Holds its own state for the menu, the save dialog and a pending deletion. Every change to the
 * data goes through the callbacks it is given.
 */
@Composable
private fun NdefTemplateRow(
    local: List<NdefTemplateDto>, public: List<NdefTemplateDto>,
    onApply: (List<NdefRecordDto>) -> Unit,
    onSave: (String) -> Unit, onDelete: (String) -> Unit,
    onImport: (Uri) -> Unit,
    exportText: (Boolean) -> String,
) {
    val ctx = LocalContext.current
    val menu = remember { mutableStateOf(false) }
    val showSave = remember { mutableStateOf(false) }
    val saveName = remember { mutableStateOf("") }
    // A non-null value here opens the delete-confirmation dialog for that template name.
    val pendingDelete = remember { mutableStateOf<String?>(null) }

    // If the picker is cancelled it returns null, and that result is ignored.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? -> if (uri != null) onImport(uri) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("记录模板", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.titleSmall)
            HorizontalDivider(color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.25f))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box {
                    // The button is disabled only when both the local and the public lists are
                    // empty.
                    OutlinedButton(onClick = { menu.value = true }, enabled = local.isNotEmpty() || public.isNotEmpty()) {
                        Text("加载后台")
                    }
                    DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                        // Local templates are listed first and have a delete button. That button
                        // only closes the menu and sets pendingDelete; the deletion happens when
                        // the dialog is confirmed. Public templates cannot be deleted from here.
                        local.forEach { t ->
                            DropdownMenuItem(
                                text = { Text(t.name) },
                                onClick = { onApply(t.records); menu.value = false },
                                trailingIcon = {
                                    TextButton(onClick = { pendingDelete.value = t.name; menu.value = false }) { Text("删除") }
                                },
                            )
                        }
                        public.forEach { t ->
                            DropdownMenuItem(
                                text = { Text(t.name) },
                                onClick = { onApply(t.records); menu.value = false },
                            )
                        }
                    }
                }
                // The name is cleared each time the dialog opens, so an earlier entry does not
                // carry over.
                OutlinedButton(onClick = { saveName.value = ""; showSave.value = true }) {
                    Text("保存当前为模板")
                }
                // Any file type can be picked; parsing the file is left to onImport.
                OutlinedButton(onClick = { importLauncher.launch(arrayOf("*/*")) }) {
                    Text("导入")
                }
                // Export depends only on local templates being present; public templates do not
                // enable it.
                OutlinedButton(onClick = { shareNdefTemplates(ctx, exportText, asCsv = false) }, enabled = local.isNotEmpty()) {
                    Text("导出JSON")
                }
                OutlinedButton(onClick = { shareNdefTemplates(ctx, exportText, asCsv = true) }, enabled = local.isNotEmpty()) {
                    Text("导出CSV")
                }
            }
            Text("个人模板存于本机；公共模板由后台下发。导出的 JSON/CSV 可与网页后台 / Web 工具互通。",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    if (showSave.value) {
        // A blank name is ignored and the dialog stays open.
        AlertDialog(onDismissRequest = { showSave.value = false },
            confirmButton = { TextButton(onClick = { if (saveName.value.isNotBlank()) { onSave(saveName.value); showSave.value = false } }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { showSave.value = false }) { Text("取消") } },
            title = { Text("保存为记录模板") },
            text = { OutlinedTextField(saveName.value, { saveName.value = it }, singleLine = true, label = { Text("模板名称") }) })
    }
    // The captured name is used for the delete. Confirming, cancelling or dismissing the dialog
    // all clear pendingDelete, which closes it.
    pendingDelete.value?.let { name ->
        AlertDialog(onDismissRequest = { pendingDelete.value = null },
            confirmButton = { TextButton(onClick = { onDelete(name); pendingDelete.value = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
            title = { Text("删除模板") },
            text = { Text("将删除本机记录模板「$name」，此操作不可恢复。") })
    }
}

/**
 * exportText runs at click time. Its output is sent inline as EXTRA_TEXT, not as a file, with a
 * MIME type that matches the chosen format.
 */
private fun shareNdefTemplates(ctx: Context, exportText: (Boolean) -> String, asCsv: Boolean) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = if (asCsv) "text/csv" else "application/json"
        putExtra(Intent.EXTRA_TEXT, exportText(asCsv))
    }
    ctx.startActivity(Intent.createChooser(intent, "导出记录模板"))
}

@Composable
private fun FlowChips(labels: List<String>, onClick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Labels are laid out four to a row. Example: the 14 templates give rows of 4, 4, 4 and 2.
        labels.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // indexOf returns the first match, so two chips with the same label would both
                // report the first index. The labels in TEMPLATES are all different.
                row.forEach { lbl -> OutlinedButton(onClick = { onClick(labels.indexOf(lbl)) }) { Text(lbl) } }
            }
        }
    }
}
