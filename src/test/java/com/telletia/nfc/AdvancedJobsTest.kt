package com.telletia.nfc

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telletia.nfc.nfc.NdefIo
import com.telletia.nfc.stubs.ClassicChip
import com.telletia.nfc.stubs.NtagChip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The advanced NTAG operations and the Mifare Classic sector browser. */
class AdvancedJobsTest : AppTestBase() {
    private fun field(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    private fun armAndTap(button: String, tag: android.nfc.Tag) {
        click(button)
        tapAndWait(tag)
    }

    @Test
    fun passwordProtectionSetAuthenticateRemove() {
        val chip = NtagChip.ntag213()
        click("进入高级功能")
        field("PWD（8 位十六进制）", "1122334")
        click("设置密码")
        compose.onNodeWithText("PWD 需 8 位、PACK 需 4 位十六进制，AUTH0/AUTHLIM 需数字").assertExists()
        assertTrue(ui.pending is com.telletia.nfc.ui.PendingOp.None)      // nothing armed

        field("PWD（8 位十六进制）", "11223344")
        field("PACK（4 位十六进制）", "AABB")
        field("AUTH0（起始保护页）", "16")
        armAndTap("设置密码", chip.tag())
        assertTrue(ui.status, ui.status.startsWith("✓ 已设置分区密码保护（AUTH0=页 16"))

        field("页号", "20")
        field("数据（8 位十六进制）", "CAFEBABE")
        armAndTap("写页", chip.tag())
        assertNotNull(ui.error)                                           // protected page, no password
        field("密码（可选，8 位十六进制）", "11223344")
        armAndTap("写页", chip.tag())
        assertTrue(ui.status, ui.status.startsWith("✓ 已写入页 20"))

        field("PWD（8 位十六进制）", "00000000")
        armAndTap("验证密码", chip.tag())
        assertNotNull(ui.error)
        field("PWD（8 位十六进制）", "11223344")
        armAndTap("验证密码", chip.tag())
        assertEquals("✓ 密码正确（PACK=AA BB）", ui.status)

        // Only the configuration protected (AUTH0 = CFG1): removal rewrites AUTH0 to 0xFF.
        val second = NtagChip.ntag213()
        field("AUTH0（起始保护页）", "42")
        armAndTap("设置密码", second.tag())
        armAndTap("移除密码", second.tag())
        assertTrue(ui.status, ui.status.startsWith("✓ 已移除密码保护"))
        armAndTap("保护状态", second.tag())
        assertEquals(0xFF, ui.protection!!.auth0)
    }

    @Test
    fun infoLockDumpRawCounterMirrorAndClone() {
        val chip = NtagChip.ntag215()
        NdefIo.write(chip.tag(), android.nfc.NdefMessage(android.nfc.NdefRecord.createUri("https://clearflow.test/c")))
        click("进入高级功能")
        armAndTap("开启计数器", chip.tag())
        armAndTap("读取底层信息", chip.tag())
        assertEquals("NTAG215", ui.advanced!!.chip!!.displayName)
        assertEquals("00 04 04 02 01 00 11 03", ui.advanced!!.versionHex)
        assertEquals(1, ui.advanced!!.counter)

        armAndTap("内存转储", chip.tag())
        assertEquals(135, ui.memoryDump!!.size)

        field("指令（十六进制）", "30 00")
        armAndTap("发送指令", chip.tag())
        assertTrue(ui.rawResponse!!, ui.rawResponse!!.startsWith("04 21 32"))

        armAndTap("UID_AND_COUNTER", chip.tag().also { click("UID_AND_COUNTER") })
        field("镜像页", "10"); field("镜像字节（0–3）", "1")
        armAndTap("配置镜像", chip.tag())
        assertEquals("✓ 镜像已配置（UID_AND_COUNTER）", ui.status)
        assertEquals(0xD4.toByte(), chip.pages[chip.userEnd + 2][0])    // mode 3, byte 1, low bits kept

        field("起始页", "16"); field("结束页（锁范围时）", "20")
        armAndTap("锁定范围", chip.tag())
        assertTrue(ui.status, ui.status.startsWith("✓ 已永久锁定页 16–20（只读，不可逆）"))
        assertFalse(chip.writePage(17, ByteArray(4)))
        assertFalse(chip.writePage(31, ByteArray(4)))                     // NTAG215 locks 16 pages a bit
        assertTrue(chip.writePage(40, ByteArray(4)))

        armAndTap("克隆：读源标签", chip.tag())
        assertEquals(1, ui.clonedRecordCount)
        val target = NtagChip.ntag213()
        armAndTap("克隆：写目标", target.tag())
        assertEquals("https://clearflow.test/c", NdefIo.readRawMessage(target.tag())!!.records.single().toUri().toString())
    }

    @Test
    fun ntagOperationOnClassicIsRefused() {
        click("进入高级功能")
        armAndTap("内存转储", ClassicChip().tag())
        assertEquals("此操作仅适用于 NTAG21x 标签Mifare Classic 1K", ui.error)
        assertNull(ui.memoryDump)
    }

    @Test
    fun classicSectorsReadWriteLock() {
        val chip = ClassicChip()
        click("Mifare Classic 扇区读写")
        field("新密钥（12 位十六进制）", "12345")
        click("添加密钥")
        assertTrue(vm.classicKeys.value.isEmpty())
        field("新密钥（12 位十六进制）", "A0A1A2A3A4A5")
        click("添加密钥")
        field("新密钥（12 位十六进制）", "ff ff ff ff ff ff")
        click("添加密钥")
        assertEquals(listOf("A0A1A2A3A4A5", "FFFFFFFFFFFF"), vm.classicKeys.value)

        armAndTap("读取全部扇区", chip.tag())
        assertEquals("16/16 个扇区认证成功", ui.status)
        assertEquals("A", ui.classicSectors!![1].authKeyType)

        click("004", substring = true)
        field("新数据（32 位十六进制）", "00112233445566778899AABBCCDDEEFF")
        armAndTap("写入", chip.tag())
        assertTrue(ui.status, ui.status.startsWith("✓ 已写入块 4"))
        assertEquals(0x11.toByte(), chip.blocks[4][1])

        vm.armLockClassicSector(1, byteArrayOf(-1, -1, -1, -1, -1, -1), false)
        tapAndWait(chip.tag())
        assertTrue(ui.status, ui.status.startsWith("🔒 扇区 1 已永久锁定为只读"))
        vm.armWriteClassicBlock(5, ByteArray(16), byteArrayOf(-1, -1, -1, -1, -1, -1), false)
        tapAndWait(chip.tag())
        assertNotNull(ui.error)                                          // the locked sector refuses writes
        armAndTap("读取全部扇区", chip.tag())
        assertEquals("00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF", ui.classicSectors!![1].blocksHex[0])
    }
}
