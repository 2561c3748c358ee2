/*
 * Collects product details for one tag, seeded from the view model's edit draft when one exists,
 * and writes them on demand. Catalog dropdowns cascade through brand, type, series and model,
 * while free text fields hold plain strings. Pressing the write button builds a ClearFlowRecord,
 * turning blank text into null. It then passes the record to armWrite together with the two prices
 * converted to cents and the chosen lock mode. Progress, status and error text come from the view
 * model's ui state, and cancelling clears the draft before leaving the screen.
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
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.ui.LockMode
import com.telletia.nfc.ui.MainViewModel
import com.telletia.nfc.ui.components.CatalogDropdown
import java.util.Calendar

/**
 * 录入产品信息并写入标签。存在编辑草稿时预填各字段。
 */
@Composable
fun WriteScreen(viewModel: MainViewModel, navController: NavHostController) {
    val ui by viewModel.ui.collectAsState()
    val catalog by viewModel.catalog.collectAsState()
    // The draft is read once through value rather than collected, and each remember below captures
    // it only on first composition, so a later draft change does not refill fields already on
    // screen.
    val draft = viewModel.editDraft.value

    var brand by remember { mutableStateOf(draft?.brandCode) }
    var type by remember { mutableStateOf(draft?.typeCode) }
    var series by remember { mutableStateOf(draft?.seriesCode) }
    var model by remember { mutableStateOf(draft?.modelCode) }
    var suffix by remember { mutableStateOf(draft?.suffix) }
    var manufacturer by remember { mutableStateOf(draft?.manufacturerCode) }
    // Text fields keep "" instead of null because OutlinedTextField needs a String; the submit
    // handler turns blank input back into null with ifBlank.
    var serial by remember { mutableStateOf(draft?.serialNumber ?: "") }
    var productionDate by remember { mutableStateOf(draft?.productionDate ?: "") }
    var factoryOutDate by remember { mutableStateOf(draft?.factoryOutDate ?: "") }
    var installDate by remember { mutableStateOf(draft?.installDate ?: "") }
    var installLocation by remember { mutableStateOf(draft?.installLocation ?: "") }
    // Warranty stays as raw text; at submit, input such as "12" becomes 12 and anything
    // non-numeric becomes null through toIntOrNull.
    var warranty by remember { mutableStateOf(draft?.warrantyMonths?.toString() ?: "") }
    var dealerName by remember { mutableStateOf(draft?.dealerName ?: "") }
    var endUserName by remember { mutableStateOf(draft?.endUserName ?: "") }
    var notes by remember { mutableStateOf(draft?.notes ?: "") }
    // Prices always start empty, even when a draft pre-fills the other fields.
    var salePrice by remember { mutableStateOf("") }
    var finalPrice by remember { mutableStateOf("") }
    // While unchecked, the write is armed with LockMode.NONE; checking it selects LockMode.WHOLE.
    var lockAfter by remember { mutableStateOf(false) }   // 永久锁定：默认关

    // A null parent drops the parent filter, so the result is every catalog entry of that field.
    fun opts(field: String, parent: String?) =
        catalog.filter { it.field == field && (parent == null || it.parentCode == parent) }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(if (draft != null) "产品信息（基于已有记录）" else "产品信息", style = MaterialTheme.typography.headlineSmall)

        // 日期快捷：一键填今日安装 / 生产，免手输
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { installDate = today() }) { Text("安装=今日") }
            OutlinedButton(onClick = { productionDate = today() }) { Text("生产=今日") }
        }

        // 级联下拉：父选项变化时清空下级并锁定
        CatalogDropdown("品牌", opts("BRAND", null), brand,
            { brand = it; type = null; series = null; model = null }, Modifier.fillMaxWidth())
        // With brand null, opts returns every TYPE entry, so only the enabled flag keeps this list
        // from being used before a brand is picked.
        CatalogDropdown("类型", opts("TYPE", brand), type,
            { type = it; series = null; model = null }, Modifier.fillMaxWidth(), enabled = brand != null)
        CatalogDropdown("系列", opts("SERIES", type), series,
            { series = it; model = null }, Modifier.fillMaxWidth(), enabled = type != null)
        CatalogDropdown("型号", opts("MODEL", series), model,
            { model = it }, Modifier.fillMaxWidth(), enabled = series != null)
        // Suffix and manufacturer are not filtered by any parent and are not reset when the brand
        // changes.
        CatalogDropdown("尾缀", opts("SUFFIX", null), suffix,
            { suffix = it }, Modifier.fillMaxWidth())
        CatalogDropdown("厂家标识", opts("MANUFACTURER", null), manufacturer,
            { manufacturer = it }, Modifier.fillMaxWidth())

        TextRow("序列号", serial) { serial = it }
        TextRow("生产日期 (YYYY-MM-DD)", productionDate) { productionDate = it }
        TextRow("出厂日期 (YYYY-MM-DD)", factoryOutDate) { factoryOutDate = it }
        TextRow("安装日期 (YYYY-MM-DD)", installDate) { installDate = it }
        TextRow("安装位置", installLocation) { installLocation = it }
        TextRow("保修期(月)", warranty) { warranty = it }
        TextRow("经销商", dealerName) { dealerName = it }
        TextRow("最终用户", endUserName) { endUserName = it }
        TextRow("备注", notes) { notes = it }

        // 价格：单独交给 armWrite，不写入标签记录
        Text("🔒 价格（加密上传，不写入标签）", style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(top = 4.dp))
        TextRow("销售价（元）", salePrice) { salePrice = it }
        TextRow("最终成交价（元）", finalPrice) { finalPrice = it }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = lockAfter, onCheckedChange = { lockAfter = it })
            Text("写入后永久锁定标签（不可逆）", style = MaterialTheme.typography.bodyMedium)
        }

        // Each press asks newRecordId for a fresh id, so pressing twice arms two records with
        // different ids. The record itself carries no price fields.
        Button(
            onClick = {
                val record = ClearFlowRecord(
                    clientRecordId = viewModel.newRecordId(),
                    brandCode = brand, typeCode = type, seriesCode = series,
                    modelCode = model, suffix = suffix, manufacturerCode = manufacturer,
                    serialNumber = serial.ifBlank { null },
                    productionDate = productionDate.ifBlank { null },
                    factoryOutDate = factoryOutDate.ifBlank { null },
                    installDate = installDate.ifBlank { null },
                    installLocation = installLocation.ifBlank { null },
                    warrantyMonths = warranty.toIntOrNull(),
                    dealerName = dealerName.ifBlank { null },
                    endUserName = endUserName.ifBlank { null },
                    notes = notes.ifBlank { null }
                )
                viewModel.armWrite(record, toCents(salePrice), toCents(finalPrice), if (lockAfter) LockMode.WHOLE else LockMode.NONE)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("写入标签") }

        // Whether busy is shown depends only on the view model's state, not on whether the write
        // button was pressed here.
        if (ui.busy) {
            CircularProgressIndicator()
            Text("写入中…")
        }
        // When both are set, the error is shown in place of the status, in the error colour.
        if (ui.status.isNotEmpty() || ui.error != null) {
            Card(Modifier.fillMaxWidth()) {
                Text(
                    ui.error ?: ui.status,
                    Modifier.padding(12.dp),
                    color = if (ui.error != null) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface
                )
            }
        }
        // The pending write is cancelled first, then the draft is cleared so the next visit starts
        // with empty fields, then the screen is popped.
        OutlinedButton(
            onClick = { viewModel.cancel(); viewModel.clearDraft(); navController.popBackStack() },
            modifier = Modifier.fillMaxWidth()
        ) { Text("取消") }
    }
}

/**
 * Uses the device's default time zone to pick the current day.
 */
private fun today(): String {
    val c = Calendar.getInstance()
    // Calendar.MONTH counts from zero, so month index 2 is printed as 03; zero padding matches the
    // YYYY-MM-DD hint on the date fields.
    return String.format(
        "%04d-%02d-%02d",
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
    )
}

// 元 → 分，无法解析时返回 null
private fun toCents(yuan: String): Int? {
    // Surrounding spaces are trimmed, and blank or non-numeric input yields null so that price is
    // simply left out.
    val d = yuan.trim().toDoubleOrNull() ?: return null
    // Rounding absorbs floating error: 12.3 times 100 is 1230.0000000000002, which rounds to 1230,
    // and 12.345 gives 1234.5, which rounds up to 1235. Math.round returns a Long, hence the
    // toInt.
    return Math.round(100 * d).toInt()
}

@Composable
internal fun TextRow(label: String, value: String, onChange: (String) -> Unit) {
    // Every form field uses this single-line, full-width text field with its label drawn inside
    // the field.
    OutlinedTextField(value, onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
}
