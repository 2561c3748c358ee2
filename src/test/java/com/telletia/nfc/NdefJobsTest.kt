/*
 * Exercises the general NDEF screen on a simulated NTAG215: composing records of different types,
 * writing or appending them, and managing record templates. Rows are filled through the Compose
 * tree by index, since each row has its own text field and type options. The tag's raw message is
 * then read back with NdefIo to check what landed on the chip. The template test mixes dialogs
 * with direct view-model calls and checks the merge-by-name rules for saving, JSON and CSV import,
 * export and deletion.
 */
package com.telletia.nfc

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telletia.nfc.data.remote.NdefRecordDto
import com.telletia.nfc.nfc.NdefIo
import com.telletia.nfc.stubs.NtagChip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** General NDEF writes, append mode, and record templates. */
class NdefJobsTest : AppTestBase() {
    /**
     * One chip serves the whole class, so the append step sees what the first write left on it.
     */
    private val chip = NtagChip.ntag215()

    @Test
    fun generalWriteThenAppend() {
        click("通用写卡")
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("你好 NFC")
        click("添加记录")
        // The second text field belongs to the added row, and index 1 of the URL options is that
        // row's, turning it into a URI record.
        compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("https://clearflow.test/a")
        compose.onAllNodesWithText("URL")[1].performScrollTo().performClick()
        click("写入标签")
        tapAndWait(chip.tag())
        assertTrue(ui.status, ui.status.startsWith("✓ 通用 NDEF 写入成功（2 条记录）"))
        val first = NdefIo.readRawMessage(chip.tag())!!.records
        // Records keep the row order, so index 1 is the URL row.
        assertEquals("https://clearflow.test/a", first[1].toUri().toString())

        // The only toggle switches to append mode, which keeps the tag's records and adds the two
        // rows after them: 2 + 2 = 4.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("追加写入标签")
        tapAndWait(chip.tag())
        assertTrue(ui.status, ui.status.contains("已保留原有并追加"))
        assertEquals(4, NdefIo.readRawMessage(chip.tag())!!.records.size)

        // a malformed media type is reported, not thrown out of the click
        compose.onAllNodesWithText("MIME")[1].performScrollTo().performClick()
        // A type with no subtype is enough to fail validation, and the error shows as a toast.
        compose.onNodeWithText("媒体类型 (Type)").performTextReplacement("text/")
        click("追加写入标签")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("媒体类型无效"))
    }

    @Test
    fun recordTemplatesSaveLoadImportExport() {
        click("通用写卡")
        waitUntil { vm.publicNdefTemplates.value.size == 2 }      // public templates from the backend
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("保修卡")
        click("保存当前为模板")
        // With a name of two spaces the save is pressed, but no template is stored.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("  ")
        compose.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(0, vm.localNdefTemplates.value.size)          // a blank name saves nothing
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("我的卡")
        compose.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        waitUntil { vm.localNdefTemplates.value.size == 1 }
        // The saved template holds the single text row as a recordType/data pair.
        assertEquals(listOf(NdefRecordDto("text", "保修卡")), vm.localNdefTemplates.value.single().records)

        // export as CSV: a share intent holding the text
        click("导出CSV")
        val chooser = shadowOf(app).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("我的卡"))

        // import JSON and CSV files: merged by name
        val json = File(app.cacheDir, "t.json").apply {
            // The JSON reuses the saved template's name, so its records replace the old ones with
            // one url record. It also adds a new name, giving 2 templates.
            writeText("""{"templates":[{"name":"我的卡","records":[{"recordType":"url","data":"https://x.test"}]},{"name":"新卡","records":[{"recordType":"text","data":"A"}]}]}""")
        }
        vm.importNdefTemplatesFromUri(Uri.fromFile(json))
        waitUntil { vm.localNdefTemplates.value.size == 2 }
        assertEquals("url", vm.localNdefTemplates.value.first { it.name == "我的卡" }.records.single().recordType)
        // Both CSV rows share one name, so they form a single template with two records, making
        // three templates in all.
        val csv = File(app.cacheDir, "t.csv").apply { writeText("name,description,recordType,data\n第三,,text,B\n第三,,url,https://y.test\n") }
        vm.importNdefTemplatesFromUri(Uri.fromFile(csv))
        waitUntil { vm.localNdefTemplates.value.size == 3 }
        assertEquals(2, vm.localNdefTemplates.value.first { it.name == "第三" }.records.size)

        // load a public template into the rows
        click("加载后台")
        // A public template name can match more than one node, so the first is clicked. Loading it
        // replaces the rows with the template's records.
        compose.onAllNodesWithText("售后卡").onFirst().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("售后电话 400-000-0000").assertExists()

        // Deleting by name removes one of the three local templates.
        vm.deleteLocalNdefTemplate("新卡")
        assertEquals(2, vm.localNdefTemplates.value.size)
    }
}
