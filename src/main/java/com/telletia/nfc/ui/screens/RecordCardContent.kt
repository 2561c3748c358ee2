/*
 * Renders one saved tag record as a card body: a title, a summary line, an optional UID line and
 * two action buttons. Edit copies the record into the view model as a draft and then opens the
 * "write" route. Delete only writes the record's client ID into the shared deleteId state, so
 * confirming and removing is left to whatever observes that state.
 */
package com.telletia.nfc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telletia.nfc.data.local.TagRecordEntity
import com.telletia.nfc.data.toRecord
import com.telletia.nfc.ui.MainViewModel

class RecordCardContent(
    val entity: TagRecordEntity,
    val viewModel: MainViewModel,
    val navController: NavHostController,
    val deleteId: MutableState<String?>
) {

    @Composable fun ColumnScope.Content() {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Falls back to the first 8 characters of clientRecordId when serialNumber is
                // null, so an ID of "a1b2c3d4-9f…" shows "a1b2c3d4".
                Text(
                    text = entity.serialNumber ?: entity.clientRecordId.take(8),
                    style = MaterialTheme.typography.titleSmall
                )
                // A missing model code or chip type shows as "—"; the lock suffix appears only
                // when an encrypted price is stored, and the price itself is never read here.
                Text(
                    text = "${entity.modelCode ?: "—"} · ${entity.chipType ?: "—"} · " +
                            "${if (entity.synced) "已同步" else "待同步"}" +
                            if (entity.priceEncBase64 != null) " · 🔒含价格" else "",
                    style = MaterialTheme.typography.bodySmall
                )
                // The whole UID line is omitted when tagUid is null.
                entity.tagUid?.let {
                    Text(
                        "UID: $it",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton({
                        // The draft is set before navigating, so it is already in the view model
                        // when the write route opens.
                        viewModel.setEditDraft(entity.toRecord())
                        navController.navigate("write")
                    }) { Text("编辑") }
                    // Only records which record is pending deletion; nothing is deleted here.
                    OutlinedButton(onClick = { deleteId.value = entity.clientRecordId }) { Text("删除") }
                }
            }
    }
}
