/*
 * Shows the locally stored tag records, lets the user export them as CSV or JSON through the
 * system share chooser, trigger sync or pull on the view model, and confirm deletes. Records come
 * from the view model's state flow, so the header count, the list and both exports all read the
 * same current list. The same holder object, deleteIdState, is passed to each card's
 * RecordCardContent, and the confirmation dialog is shown whenever it holds an id.
 */
package com.telletia.nfc.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telletia.nfc.data.local.TagRecordEntity
import com.telletia.nfc.export.Exporter
import com.telletia.nfc.ui.MainViewModel

@Composable
fun RecordsScreen(viewModel: MainViewModel, navController: NavHostController) {
    // collectAsState recomposes the screen on each new emission, so a delete or pull that changes
    // the list updates the count and the cards without further wiring.
    val records: List<TagRecordEntity> by viewModel.records.collectAsState()
    val context = LocalContext.current
    // The holder is kept apart from the delegate so that the card content gets this one object and
    // its writes reach the dialog here.
    val deleteIdState = remember { mutableStateOf<String?>(null) }
    var deleteId by deleteIdState

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("本地记录（${records.size}）", style = MaterialTheme.typography.headlineSmall)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The payload is built from the list at click time, so it matches what is on screen;
            // an empty list is still encoded and shared.
            OutlinedButton(onClick = {
                val payload = Exporter.toCsv(records)
                shareRecords(context, payload, "text/csv")
            }) { Text("导出 CSV") }

            OutlinedButton(onClick = {
                val payload = Exporter.toJson(records)
                shareRecords(context, payload, "application/json")
            }) { Text("导出 JSON") }

            OutlinedButton(onClick = { viewModel.syncNow() }) { Text("立即同步") }
            OutlinedButton(onClick = { viewModel.pullNow() }) { Text("拉取云端") }
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by clientRecordId keeps each card's state with its record when items move or
            // vanish; two records with the same id would make LazyColumn throw.
            items(
                items = records,
                key = { it.clientRecordId }
            ) { record ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    // This version's card: serial, model, chip, sync state, price lock, UID, 编辑/删除.
                    with(RecordCardContent(record, viewModel, navController, deleteIdState)) { Content() }
                    // The retry button appears only for unsynced records and runs the same full
                    // sync as the top button.
                    if (!record.synced) {
                        OutlinedButton(onClick = { viewModel.syncNow() }, modifier = Modifier.padding(start = 12.dp, bottom = 8.dp)) { Text("重试同步") }
                    }
                }
            }
        }

        OutlinedButton(onClick = { navController.popBackStack() }, modifier = Modifier.fillMaxWidth()) {
            Text("返回")
        }
    }

    // The dialog exists only while an id is set; dismissing, cancelling and confirming all reset
    // it to null, which removes the dialog.
    deleteId?.let {
        AlertDialog(
            onDismissRequest = { deleteId = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteRecord(deleteId!!)
                    deleteId = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteId = null }) { Text("取消") } },
            title = { Text("确认删除") },
            text = { Text("确认删除这条本地记录吗？") }
        )
    }
}

private fun shareRecords(context: Context, text: String, mime: String) {
    // The whole export is carried as EXTRA_TEXT and the MIME type is passed on the intent; the
    // chooser lets the user pick the receiving app.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(intent, "导出记录"))
}
