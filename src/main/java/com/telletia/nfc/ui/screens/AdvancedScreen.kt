/*
 * A Compose screen for low-level tag operations. Every input is held as local remembered text and
 * parsed and range-checked only when a button is clicked. A click then calls one of
 * MainViewModel's arm methods, and invalid input shows an error and calls nothing. Results come
 * back through the collected ui state and appear as cards for chip info, protection status, the
 * memory dump and raw responses.
 */
package com.telletia.nfc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import com.telletia.nfc.nfc.MemoryMirror
import com.telletia.nfc.nfc.hexBytes
import com.telletia.nfc.ui.MainViewModel

/**
 * 高级功能（底层）：NTAG 信息、密码保护、页读写、计数器、镜像、分区/范围锁定、内存转储、原始指令与克隆。
 * 格式不正确的输入在本页拒绝，不会待命。
 */
@Composable
fun AdvancedScreen(viewModel: MainViewModel, navController: NavHostController) {
    // Recomposes whenever the view model publishes new ui state, such as a read result.
    val ui by viewModel.ui.collectAsState()
    // Shown at the top of the screen; cleared by the next click whose inputs all parse.
    var inputError by remember { mutableStateOf<String?>(null) }
    var pwd by remember { mutableStateOf("") }
    var pack by remember { mutableStateOf("") }
    // Defaults are AUTH0 4 and AUTHLIM 0. Like every field here, they stay strings until parsed on
    // click.
    var auth0 by remember { mutableStateOf("4") }
    var protRw by remember { mutableStateOf(false) }
    var authLim by remember { mutableStateOf("0") }
    var cfgLock by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf("4") }
    var pageData by remember { mutableStateOf("") }
    var pagePwd by remember { mutableStateOf("") }
    // The selected mirror mode, drawn as the filled button in the mirror card.
    var mirrorMode by remember { mutableStateOf(MemoryMirror.Mode.UID) }
    var mirrorPage by remember { mutableStateOf("4") }
    var mirrorByte by remember { mutableStateOf("0") }
    var fromPage by remember { mutableStateOf("") }
    var rangeEnd by remember { mutableStateOf("") }
    var raw by remember { mutableStateOf("") }

    // Runs [arm] only when every input parsed; otherwise shows [message] and arms nothing.
    fun guarded(ok: Boolean, message: String, arm: () -> Unit) {
        // The error is replaced or cleared on every guarded click, so fixing an input removes the
        // old message.
        inputError = if (ok) null else message
        if (ok) arm()
    }

    Column(
        Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        inputError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OpStatusCard(ui)

        InfoCard("信息与转储") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.armAdvanced() }) { Text("读取底层信息") }
                OutlinedButton(onClick = { viewModel.armReadProtection() }) { Text("保护状态") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.armDumpMemory() }) { Text("内存转储") }
                OutlinedButton(onClick = { viewModel.armSetCounter(true) }) { Text("开启计数器") }
                OutlinedButton(onClick = { viewModel.armSetCounter(false) }) { Text("关闭计数器") }
            }
        }

        InfoCard("密码保护") {
            TextRow("PWD（8 位十六进制）", pwd) { pwd = it }
            TextRow("PACK（4 位十六进制）", pack) { pack = it }
            TextRow("AUTH0（起始保护页）", auth0) { auth0 = it }
            TextRow("AUTHLIM（0–7）", authLim) { authLim = it }
            Check("读写均需密码（PROT）", protRw) { protRw = it }
            Check("永久锁定配置（CFGLCK）", cfgLock) { cfgLock = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // PWD must be exactly 4 bytes (8 hex digits) and PACK exactly 2 bytes (4 digits).
                // AUTHLIM must be 0–7, but AUTH0 is only checked to be a number. An authLim of 8
                // is refused even if everything else parses.
                Button(onClick = {
                    val p = hexBytes(pwd, 4); val k = hexBytes(pack, 2)
                    val a = auth0.toIntOrNull(); val l = authLim.toIntOrNull()
                    guarded(p != null && k != null && a != null && l != null && l in 0..7, "PWD 需 8 位、PACK 需 4 位十六进制，AUTH0/AUTHLIM 需数字") {
                        // The !! cannot throw here, because guarded only runs this block when all
                        // four values parsed.
                        viewModel.armSetPassword(p!!, k!!, a!!, protRw, l!!, cfgLock)
                    }
                }) { Text("设置密码") }
                // Authenticating needs only PWD; the PACK, AUTH0 and checkbox fields are ignored.
                OutlinedButton(onClick = {
                    val p = hexBytes(pwd, 4)
                    guarded(p != null, "PWD 需 8 位十六进制") { viewModel.armAuthenticate(p!!) }
                }) { Text("验证密码") }
                OutlinedButton(onClick = { viewModel.armRemovePassword() }) { Text("移除密码") }
            }
        }

        InfoCard("页读写") {
            TextRow("页号", page) { page = it }
            TextRow("数据（8 位十六进制）", pageData) { pageData = it }
            TextRow("密码（可选，8 位十六进制）", pagePwd) { pagePwd = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank password field means no password (null). A non-blank one must be 8 hex
                // digits, otherwise the click is refused rather than reading without the password.
                Button(onClick = {
                    val n = page.toIntOrNull(); val pw = if (pagePwd.isBlank()) null else hexBytes(pagePwd, 4)
                    guarded(n != null && (pagePwd.isBlank() || pw != null), "页号需数字，密码需 8 位十六进制") { viewModel.armReadPage(n!!, pw) }
                }) { Text("读页") }
                // Writing needs exactly 4 data bytes, one page, and follows the same
                // optional-password rule as reading.
                OutlinedButton(onClick = {
                    val n = page.toIntOrNull(); val d = hexBytes(pageData, 4)
                    val pw = if (pagePwd.isBlank()) null else hexBytes(pagePwd, 4)
                    guarded(n != null && d != null && (pagePwd.isBlank() || pw != null), "页号需数字，数据需 8 位十六进制") { viewModel.armWritePage(n!!, d!!, pw) }
                }) { Text("写页") }
            }
        }

        InfoCard("镜像（UID / 计数器）") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The current mode is a filled button whose click does nothing; each other mode
                // selects itself when clicked.
                MemoryMirror.Mode.entries.forEach { m ->
                    if (m == mirrorMode) Button(onClick = {}) { Text(m.name) }
                    else OutlinedButton(onClick = { mirrorMode = m }) { Text(m.name) }
                }
            }
            TextRow("镜像页", mirrorPage) { mirrorPage = it }
            TextRow("镜像字节（0–3）", mirrorByte) { mirrorByte = it }
            // The mirror byte must be 0–3, a position within a 4-byte page; the page is only
            // checked to be a number.
            Button(onClick = {
                val p = mirrorPage.toIntOrNull(); val b = mirrorByte.toIntOrNull()
                guarded(p != null && b != null && b in 0..3, "镜像页需数字，字节需 0–3") { viewModel.armConfigMirror(mirrorMode, p!!, b!!) }
            }) { Text("配置镜像") }
        }

        InfoCard("永久锁定（不可逆）") {
            TextRow("起始页", fromPage) { fromPage = it }
            TextRow("结束页（锁范围时）", rangeEnd) { rangeEnd = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Locking a partition needs only the start page; the end page field is ignored.
                OutlinedButton(onClick = {
                    val f = fromPage.toIntOrNull()
                    guarded(f != null, "起始页需数字") { viewModel.armLockPartition(f!!) }
                }) { Text("锁定分区") }
                // The end page must not be below the start page, so start 12 with end 10 is
                // refused, while equal values pass.
                OutlinedButton(onClick = {
                    val s = fromPage.toIntOrNull(); val e = rangeEnd.toIntOrNull()
                    guarded(s != null && e != null && e >= s, "起止页需数字且结束页不小于起始页") { viewModel.armLockRange(s!!, e!!) }
                }) { Text("锁定范围") }
                // armLock takes no arguments, so it uses none of the page fields above.
                OutlinedButton(onClick = { viewModel.armLock() }) { Text("整卡只读") }
            }
        }

        InfoCard("原始指令与克隆") {
            TextRow("指令（十六进制）", raw) { raw = it }
            // Unlike the other hex fields, no byte count is passed here; a null result refuses the
            // command.
            Button(onClick = {
                val c = hexBytes(raw)
                guarded(c != null, "指令需为十六进制字节") { viewModel.armRawCommand(c!!) }
            }) { Text("发送指令") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.armCloneRead() }) { Text("克隆：读源标签") }
                OutlinedButton(onClick = { viewModel.armCloneWrite() }) { Text("克隆：写目标") }
            }
            // Shown only while clonedRecordCount is non-null.
            ui.clonedRecordCount?.let { Text("已读取 $it 条记录待克隆") }
            // An empty response is shown as （空） rather than as a blank line.
            ui.rawResponse?.let { InfoLine("响应", it.ifEmpty { "（空）" }) }
        }

        ui.advanced?.let { a ->
            InfoCard("底层信息") {
                // An unknown chip, a missing counter and an unchecked signature each get their own
                // placeholder text instead of an empty value.
                InfoLine("芯片", a.chip?.displayName ?: "未知")
                InfoLine("UID", a.tagUid)
                InfoLine("版本", a.versionHex)
                InfoLine("计数器", a.counter?.toString() ?: "—")
                InfoLine("签名", when (a.signatureValid) { true -> "✓ 有效"; false -> "✗ 无效"; null -> "未校验" })
                a.memoryHex?.let { InfoLine("用户内存", it) }
            }
        }
        ui.protection?.let { p ->
            InfoCard("保护状态") {
                // AUTH0 is shown in both decimal and hex, for example 4 (0x04).
                InfoLine("AUTH0", "%d (0x%02X)".format(p.auth0, p.auth0))
                InfoLine("PROT", if (p.protReadAndWrite) "读写" else "仅写")
                InfoLine("AUTHLIM", p.authLim.toString())
                InfoLine("CFGLCK", if (p.cfgLock) "是" else "否")
                // Each locked range prints as first–last, joined with commas; an empty list shows
                // 无.
                InfoLine("锁定页", p.lockedRanges.joinToString { "${it.first}–${it.last}" }.ifEmpty { "无" })
            }
        }
        ui.memoryDump?.let { pages ->
            InfoCard("内存转储（${pages.size} 页）") {
                // Page numbers are zero-padded to three digits, so page 7 shows as 007, and a
                // non-empty note is appended after two spaces.
                pages.forEach { d -> InfoLine("%03d".format(d.page), d.hex + (d.note?.takeIf { it.isNotEmpty() }?.let { "  $it" } ?: "")) }
            }
        }

        OutlinedButton(onClick = { viewModel.cancel(); navController.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text("返回") }
    }
}

/**
 * A checkbox and its label in one vertically centred row; only the box toggles, because the text
 * has no click handler.
 */
@Composable
private fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
