/*
 * Drives the product-record screens end to end on a simulated NTAG213. It covers writing through
 * the form, reading back and verifying, price encryption, whole-tag lock, editing a stored record,
 * encrypted and plain-text writes, and erase and format. The helpers fill the write form through
 * the Compose tree and go back home to read. Each test checks ui state, the local store, the
 * backend stub and the chip's raw contents, and tests needing the server or prices log in first.
 */
package com.telletia.nfc

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.util.Base64
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.codec.RecordCrypto
import com.telletia.nfc.nfc.NdefIo
import com.telletia.nfc.stubs.NtagChip
import com.telletia.nfc.ui.LockMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Read, verify, prices, encrypted records, product writes, edits, erase/format. */
class TagJobsTest : AppTestBase() {
    /**
     * The helpers share this chip, so each read sees what the previous write left.
     */
    private val chip = NtagChip.ntag213()

    /**
     * Opens a dropdown by part of its label and picks an option; waiting for idle lets the menu
     * close before the next action.
     */
    private fun pick(dropdown: String, option: String) {
        click(dropdown, substring = true)
        compose.onNodeWithText(option).performClick()
        compose.waitForIdle()
    }

    /** Writes a product record through the write screen; returns the new record's id. */
    private fun writeThroughScreen(serial: String, sale: String = "", lock: Boolean = false): String {
        click("录入 / 写入产品信息")
        pick("品牌：", "枫石")
        pick("类型：", "净水器")
        compose.onNodeWithText("序列号").performScrollTo().performTextInput(serial)
        if (sale.isNotEmpty()) compose.onNodeWithText("销售价（元）").performScrollTo().performTextInput(sale)
        // With lock set, the form's only toggle is switched on, which requests a permanent lock.
        if (lock) compose.onNode(isToggleable()).performScrollTo().performClick()
        click("写入标签")
        // The tap must come after the write is armed, so the test waits for the pending Write
        // operation.
        waitUntil { ui.pending is com.telletia.nfc.ui.PendingOp.Write }
        tapAndWait(chip.tag())
        return storedRecords().first().clientRecordId
    }

    private fun readOnHome() {
        // Goes back from the write screen to home, then reads the same chip.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("读取标签")
        tapAndWait(chip.tag())
    }

    @Test
    fun writeProductRecordThenReadAndVerify() {
        login("admin@clearflow.test", "admin-pass")
        writeThroughScreen("SN-1001")
        assertTrue(ui.status + ui.error, ui.status.contains("NTAG213") && ui.status.contains("✓ 已上传服务器"))
        val saved = storedRecords().single()
        assertEquals("SN-1001", saved.serialNumber)
        assertTrue(saved.synced)
        // The brand chosen by its label is stored and uploaded as code MS.
        assertEquals("MS", backend.records[saved.clientRecordId]!!.first.brandCode)

        readOnHome()
        assertEquals("SN-1001", ui.lastReadRecord?.serialNumber)
        // The UID and the read counter are the simulated chip's values.
        assertEquals("04112233445566", ui.lastUid)
        assertEquals(1, ui.lastCounter)
        waitForText("枫石")           // the brand code shown by its catalog label
        waitUntil { backend.readEvents.keys.any { it.startsWith("READ:") } }
    }

    @Test
    fun priceIsEncryptedAndOnlyAdminsDecryptIt() {
        login("admin@clearflow.test", "admin-pass")
        writeThroughScreen("SN-P", sale = "123.45")
        readOnHome()
        assertNotNull(ui.lastPriceEncBase64)
        click("在线解密价格")
        // Online decryption works for the admin and returns the sale price formatted for display.
        waitUntil { ui.decryptedPrice != null }
        assertEquals("销售价 ¥123.45", ui.decryptedPrice)

        vm.logout()
        login("user@clearflow.test", "user-pass")
        // A normal user's request fails and is reported as an error.
        vm.decryptLastPrice()
        waitUntil { ui.error != null }
        assertTrue(ui.error!!.startsWith("解密失败"))
    }

    @Test
    fun writingPricesNeedsLogin() {
        click("录入 / 写入产品信息")
        compose.onNodeWithText("销售价（元）").performScrollTo().performTextInput("10")
        click("写入标签")
        // With a price entered and no login, the write opens the login dialog instead of arming.
        waitUntil { ui.showLoginDialog }
        assertEquals("录入价格需先登录", ui.error)
    }

    @Test
    fun wholeTagLockLeavesItReadOnly() {
        writeThroughScreen("SN-L", lock = true)
        assertTrue(ui.status + ui.error, ui.status.contains("已永久锁定"))
        readOnHome()
        assertEquals(false, ui.lastWritable)
        // The locked chip refuses a raw page write.
        assertFalse(chip.writePage(5, ByteArray(4)))
    }

    @Test
    fun editFromStoredRecordWritesANewRecord() {
        val first = writeThroughScreen("SN-E")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("本地记录与导出")
        // Editing fills the form from the stored record, and writing it creates a second record
        // with a new id but the same serial.
        click("编辑")
        compose.onNodeWithText("产品信息（基于已有记录）").assertExists()
        compose.onNodeWithText("SN-E").assertExists()
        click("写入标签")
        tapAndWait(chip.tag())
        assertEquals(2, storedRecords().size)
        assertTrue(storedRecords().all { it.serialNumber == "SN-E" })
        assertTrue(storedRecords().any { it.clientRecordId != first })
    }

    @Test
    fun encryptedRecordOpensOnlineAndOffline() {
        // This test uses its own NTAG215 instead of the class's NTAG213.
        val chip = NtagChip.ntag215()
        login("admin@clearflow.test", "admin-pass")
        val record = ClearFlowRecord(vm.newRecordId(), serialNumber = "SN-ENC", dealerName = "东区经销")
        // The sale and final prices of 9900 and 8800 are read back unchanged offline at the end;
        // encryptRecord selects the encrypted write.
        vm.armWrite(record, 9900, 8800, LockMode.NONE, encryptRecord = true)
        waitUntil { ui.pending is com.telletia.nfc.ui.PendingOp.WriteEncrypted }
        tapAndWait(chip.tag())
        assertTrue(ui.status + ui.error, ui.status.startsWith("🔒 加密写入成功"))

        click("读取标签")
        tapAndWait(chip.tag())
        // The read keeps the raw encrypted blob as Base64, and it must be an envelope that carries
        // a price.
        val blob = Base64.decode(ui.lastEncBlobBase64, Base64.NO_WRAP)
        assertTrue(RecordCrypto.isEnvelope(blob))
        assertTrue(ui.lastEnvelopeHasPrice)

        // verify the last write on the same tag
        click("校验上次写入")
        tapAndWait(chip.tag())
        assertTrue(ui.verifyResult!!, ui.verifyResult!!.contains("数据 ✓"))

        // A wrong PIN fails online parsing, and the right one returns the record.
        vm.parseLastOnline("0000")
        waitUntil { !ui.parsing && ui.error != null }
        assertTrue(ui.error!!.startsWith("解析失败"))
        vm.parseLastOnline("2468")
        waitUntil { ui.parsedRecord != null }
        assertEquals("SN-ENC", ui.parsedRecord?.serialNumber)

        // Offline parsing uses the master password, and a wrong one gives a fixed error message.
        vm.parseLastOffline("wrong")
        waitUntil { !ui.parsing }
        assertEquals("离线解析失败：主口令错误或密文损坏", ui.error)
        vm.parseLastOffline("master-secret")
        waitUntil { !ui.parsing && ui.error == null }
        assertEquals("东区经销", ui.parsedRecord?.dealerName)
        // The price block opens with a separate price password.
        vm.parsePriceOffline("price-secret")
        waitUntil { ui.parsedPrice != null }
        assertEquals(9900, ui.parsedPrice?.salePrice)
        assertEquals(8800, ui.parsedPrice?.finalPrice)
    }

    @Test
    fun plainTextWriteLeavesReadableText() {
        val record = ClearFlowRecord(vm.newRecordId(), serialNumber = "SN-T")
        vm.armWritePlainText(record, "序列号：SN-T", null, null, LockMode.NONE)
        waitUntil { ui.pending is com.telletia.nfc.ui.PendingOp.WritePlainText }
        tapAndWait(chip.tag())
        assertTrue(ui.status + ui.error, ui.status.startsWith("📝 纯文本写入成功"))
        val msg = NdefIo.readRawMessage(chip.tag())!!
        // Skips the first 3 characters, the NDEF text record's status byte and a two-character
        // language code.
        assertEquals("序列号：SN-T", String(msg.records.single().payload, Charsets.UTF_8).substring(3))
        // Plain-text writes are still kept as local records.
        assertTrue(storedRecords().any { it.clientRecordId == record.clientRecordId })
    }

    @Test
    fun eraseAndFormatEmptyTheTag() {
        writeThroughScreen("SN-X")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("擦除内容")
        tapAndWait(chip.tag())
        // Erasing writes an empty NDEF message with one empty record, so a read still finds a
        // message.
        assertTrue(ui.status, ui.status.startsWith("✓ 已擦除（写入空 NDEF，留 1 条空记录）"))
        assertEquals(android.nfc.NdefRecord.TNF_EMPTY, NdefIo.readRawMessage(chip.tag())!!.records.single().tnf)

        click("格式化内存")
        tapAndWait(chip.tag())
        // Formatting zeroes the user pages, so no NDEF message is left to read.
        assertTrue(ui.status, ui.status.startsWith("✓ 已格式化（清零 36 个用户页 · 0 条记录）"))
        assertNull(NdefIo.readRawMessage(chip.tag()))
    }
}
