/*
 * A Compose dropdown over catalog options. Only the open flag is local state; the selection is
 * owned by the caller through selected and onSelect, so the button text changes only when the
 * caller passes a new selected value.
 */
package com.telletia.nfc.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.telletia.nfc.data.local.CatalogOptionEntity

/** A catalog field picker: shows the options' labels and hands back the chosen code (null = 不选). */
@Composable
fun CatalogDropdown(
    label: String,
    options: List<CatalogOptionEntity>,
    selected: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Controls menu visibility only; every item closes the menu before it reports its choice.
    var open by remember { mutableStateOf(false) }
    // Shows the matching option's label. A code with no matching option is shown as is, so "X1"
    // missing from options shows "X1", and null shows 未选择.
    val shown = options.firstOrNull { it.code == selected }?.label ?: selected ?: "未选择"
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, enabled = enabled, modifier = modifier) { Text("$label：$shown") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("（不选）") }, onClick = { open = false; onSelect(null) })
            options.forEach { o ->
                DropdownMenuItem(text = { Text(o.label) }, onClick = { open = false; onSelect(o.code) })
            }
        }
    }
}
