/*
 * Drives the started app's view model and screens against the backend stub to check three data
 * flows: product templates, locally stored write records and the value catalog. Each step goes
 * through a vm call or a UI click, then waits on observable state such as template lists,
 * ui.status or screen text, because the work finishes asynchronously. Results are also checked
 * where they persist: the settings JSON, the stored records and the backend stub's maps. A test
 * therefore fails if state changes only in memory.
 */
package com.telletia.nfc

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.data.remote.SyncRecordDto
import com.telletia.nfc.data.remote.TemplateFieldsDto
import com.telletia.nfc.data.templates.Templates
import com.telletia.nfc.stubs.NtagChip
import com.telletia.nfc.ui.LockMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Instant

/** Product templates, the local records list, the catalog. */
class DataJobsTest : AppTestBase() {

    @Test
    fun productTemplatesLoadSaveImportExport() {
        waitUntil { vm.publicTemplates.value.size == 2 }   // refreshCatalog → refreshTemplates at start
        assertEquals("P1 净水器标准", vm.publicTemplates.value.first().name)
        // The two public templates are also cached in settings as JSON, so the first one's name
        // must appear there.
        assertTrue(ServiceLocator.settings.publicTemplatesJson!!.contains("P1 净水器标准"))

        // A name of only spaces is rejected, so nothing is saved and the local list stays empty.
        vm.saveLocalTemplate("  ", TemplateFieldsDto(brandCode = "MS"))
        assertTrue(vm.localTemplates.value.isEmpty())
        vm.saveLocalTemplate("常用", TemplateFieldsDto(brandCode = "MS", warrantyMonths = 12))
        vm.saveLocalTemplate("常用", TemplateFieldsDto(brandCode = "AQ"))          // same name replaces
        // After the replace only one template remains, and the settings JSON is rewritten to hold
        // just that one.
        assertEquals(listOf("AQ"), vm.localTemplates.value.map { it.fields.brandCode })
        assertEquals("AQ", Templates.parse(ServiceLocator.settings.localTemplatesJson!!).single().fields.brandCode)

        // The CSV has a header row and two templates. The quoted name matches the saved template,
        // so it replaces it with warranty 24, and the second name is added, giving two.
        val csv = File(app.cacheDir, "p.csv").apply { writeText("name,brandCode,warrantyMonths\n\"常用\",MS,24\n新的,AQ,6\n") }
        vm.importTemplatesFromUri(Uri.fromFile(csv))
        waitUntil { vm.localTemplates.value.size == 2 }
        assertEquals(24, vm.localTemplates.value.first { it.name == "常用" }.fields.warrantyMonths)
        // CSV export begins with the header row, and JSON export parses back into the same two
        // templates.
        assertTrue(vm.exportTemplatesText(asCsv = true).lines().first().startsWith("name"))
        assertEquals(2, Templates.parse(vm.exportTemplatesText(asCsv = false)).size)

        vm.deleteLocalTemplate("新的")
        assertEquals(listOf("常用"), vm.localTemplates.value.map { it.name })
    }

    @Test
    fun recordsListSyncPullExportDelete() {
        val chip = NtagChip.ntag213()
        // The user is not logged in, so the write succeeds on the tag but the record stays local
        // and unsynced, and the records screen offers a retry.
        vm.armWrite(ClearFlowRecord(vm.newRecordId(), serialNumber = "SN-R"), null, null, LockMode.NONE)
        waitUntil { ui.pending !is com.telletia.nfc.ui.PendingOp.None }
        tapAndWait(chip.tag())
        assertTrue(ui.status, ui.status.contains("待同步"))          // not logged in: kept for later
        click("本地记录与导出")
        waitForText("本地记录（1）")
        waitForText("重试同步")

        // After login a manual sync uploads the one pending record. It is then flagged synced
        // locally and appears in backend.records, whose values pair the record with a timestamp.
        login("admin@clearflow.test", "admin-pass")
        click("立即同步")
        waitUntil { ui.status == "已同步 1 条记录" }
        assertTrue(storedRecords().single().synced)
        assertEquals("SN-R", backend.records.values.single().first.serialNumber)

        // a record another device synced arrives on pull
        val other = SyncRecordDto("9b7c1e0e-0000-4000-8000-000000000001", serialNumber = "SN-OTHER", updatedAt = Instant.now().toString())
        backend.records[other.clientRecordId] = other to Instant.now()
        click("拉取云端")
        waitUntil { ui.status.startsWith("已拉取") }
        // The pull count covers both the record this device uploaded and the other device's
        // record: 2.
        assertEquals("已拉取 2 条记录", ui.status)
        waitForText("本地记录（2）")

        click("导出 CSV")
        // Export goes through a chooser, and the real share intent sits in its EXTRA_INTENT extra
        // with the CSV as text.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/csv", shared.type)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("SN-OTHER"))

        // Every record row has its own delete button, so the first one is clicked and then
        // confirmed inside the dialog, leaving one record.
        compose.onAllNodes(hasText("删除"))[0].performClick()
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitForText("本地记录（1）")
    }

    @Test
    fun catalogRefreshAndOfflineCsvImport() {
        // The catalog refreshed at start holds 15 items.
        waitForText("当前 15 项")
        val csv = File(app.cacheDir, "c.csv").apply {
            // There are three data rows. The quoted label keeps its comma, and the row with an
            // unknown field name is not imported, so the status counts 2 items.
            writeText("field,code,label,parentCode,sortOrder\nBRAND,ZZ,\"新品牌, 含逗号\",,0\nMODEL,Z-1,Z 型,,1\nUNKNOWN,X,X,,0\n")
        }
        vm.importCatalogFromUri(Uri.fromFile(csv))
        waitUntil { ui.status.startsWith("已离线导入目录") }
        assertEquals("已离线导入目录（版本 3，共 2 项）", ui.status)
        assertTrue(vm.catalog.value.any { it.label == "新品牌, 含逗号" && it.catalogVersion == 3 })

        // A file that does not exist reports a read error and leaves the existing catalog in place
        // instead of clearing it.
        vm.importCatalogFromUri(Uri.fromFile(File(app.cacheDir, "missing.csv")))
        waitUntil { ui.error != null }
        assertEquals("无法读取目录文件", ui.error)
        assertFalse(vm.catalog.value.isEmpty())
    }
}
