/*
 * Shows which tag chip model is in effect, lets the user pin or clear a manual model override, and
 * lists the specs of the resulting chip type. The screen collects the view model's `ui` state and
 * resolves one model name from it. That name picks the `ChipType` whose spec rows and byte limit
 * fill the lower card. Override buttons write back through `setChipOverride`, which updates `ui`
 * and redraws the screen.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telletia.nfc.nfc.ChipType
import com.telletia.nfc.ui.MainViewModel

/**
 * The list order sets the button grid: `chunked(3)` turns these seven names into rows of 3, 3 and
 * 1. Each name is compared to `ui.chipOverride` and passed to `setChipOverride` as it stands, so
 * it must match the string form the view model stores.
 */
private val MODELS = listOf(
    "NTAG210", "NTAG212", "NTAG213", "NTAG215", "NTAG216",
    "Mifare Classic 1K", "Mifare Classic 4K",
)

@Composable
fun ChipInfoScreen(viewModel: MainViewModel, navController: NavHostController) {
    val ui by viewModel.ui.collectAsState()
    // The manual override wins, then the last detected chip, then the default name. For example,
    // with no override and `lastChip` "X", `selected` is "X".
    val selected = ui.chipOverride ?: ui.lastChip ?: "NTAG213"
    // If `byName` doesn't recognise `selected`, such as a detected name outside `MODELS`, the same
    // default type is used, so the spec card always has a type to show.
    val type = ChipType.byName(selected) ?: ChipType.NTAG213

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("标签型号", style = MaterialTheme.typography.headlineSmall)
        Text(
            "读取标签后会自动识别型号。你也可以在此手动指定型号以查看其参数与字节限制；" +
                "指定后将作为无法识别时的回退（不影响已成功识别的标签）。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // This line appears only once a chip has been detected, whether or not an override is set.
        ui.lastChip?.let { auto ->
            Text("最近识别：$auto", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("指定型号（可选）", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The button is disabled when no override is set, since clearing would change
                    // nothing.
                    OutlinedButton(
                        onClick = { viewModel.setChipOverride(null) },
                        enabled = ui.chipOverride != null,
                    ) { Text("自动") }
                }
                // wrap the model buttons
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    MODELS.chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { m ->
                                if (ui.chipOverride == m) {
                                    Button(onClick = {}) { Text(m) }
                                } else {
                                    OutlinedButton(onClick = { viewModel.setChipOverride(m) }) { Text(m) }
                                }
                            }
                        }
                    }
                }
                // With no override, the resolved `selected` name is shown in brackets, so the user
                // sees which model the automatic path chose.
                Text(
                    "当前选择：" + (ui.chipOverride ?: "自动（$selected）"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${type.displayName} 参数与限制", style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.secondary)
                // Each spec entry is split into a label (left) and a value (right, in monospace).
                type.specLines().forEach { (k, v) ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(k, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(v, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
                    }
                }
                // The byte figure comes from `type.userBytes`, so it always matches the same
                // resolved type as the spec rows above.
                Text(
                    "ClearFLOW 记录写入上限约 " + "${type.userBytes}" + " 字节；超出会自动省略可选字段并以 URI 指针在线补全。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Leaving the screen does not reset the override that was chosen here.
        OutlinedButton(onClick = { navController.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text("返回") }
    }
}
