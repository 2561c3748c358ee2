/*
 * Checks the start-up offers and the side screens: broadcast notices, the app-update flow, browser
 * links to the admin and web tool pages, and the chip-info and help screens. Broadcasts and the
 * update dialog can sit over the home screen, so the UI tests dismiss them first. Results are
 * checked on ui state and on the settings store, which must remember dismissals and choices. They
 * are also checked on the intents Robolectric records when the app starts another activity.
 */
package com.telletia.nfc

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Admin and web pages, chip info, help and settings, app update, broadcasts. */
class ScreensJobsTest : AppTestBase() {
    /**
     * Nothing is set in the settings store before start.
     */
    override fun beforeStart(settings: SettingsStore) {}

    /**
     * Limits the match to nodes inside a dialog, so a control with the same label behind it is not
     * picked.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun broadcastsShownOneByOneAndNotAgain() {
        waitUntil { ui.broadcast != null }
        assertEquals("新目录已发布", ui.broadcast!!.title)       // unread ones, newest first
        assertEquals(1, ui.broadcastRemaining)
        // Dismissing one notice shows the next unread one, the older b-1.
        vm.dismissBroadcast()
        assertEquals("b-1", ui.broadcast!!.id)
        vm.dismissBroadcast()
        assertEquals(null, ui.broadcast)
        // Both ids are stored as seen, which is why the later check finds nothing new.
        assertEquals(setOf("b-1", "b-2"), ServiceLocator.settings.seenBroadcastIds)
        vm.checkBroadcast()
        compose.waitForIdle()
        // The broadcast check runs in the background; the sleep between idle waits gives it time
        // to finish before asserting that no notice reappears.
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(null, ui.broadcast)
    }

    @Test
    fun updateIsOfferedDownloadedAndInstalled() {
        waitForText("发现新版本 0.1.250")
        while (ui.broadcast != null) vm.dismissBroadcast()
        dialogButton("立即更新").performClick()
        // The download is done when the flag drops and some bytes were received; progress must
        // then read 100.
        waitUntil { !ui.updateDownloading && ui.updateDownloadedBytes > 0 }
        assertEquals(100, ui.updateProgress)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package reaches the installer through a content URI, not a file URI.
        assertEquals("content", install.data!!.scheme)

        vm.dismissUpdate()
        // Dismissal stores the offered version code, so the automatic check skips that version.
        assertEquals(250, ServiceLocator.settings.lastDismissedUpdateCode)
        vm.checkForUpdate()
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(null, ui.updateInfo)                    // a dismissed version is not offered again
        vm.checkForUpdateNow()                               // …but a manual check offers it
        waitUntil { ui.updateInfo != null }
        assertEquals("发现新版本 0.1.250（当前 0.1.249）", ui.status)
    }

    @Test
    fun adminAndWebToolOpenInTheBrowser() {
        while (ui.broadcast != null) vm.dismissBroadcast()
        vm.dismissUpdate()
        // Each link opens the browser at a path under ServiceLocator.baseUrl.
        click("管理后台")
        val admin = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, admin.action)
        assertEquals(Uri.parse(ServiceLocator.baseUrl + "admin"), admin.data)
        click("Web NFC 工具台")
        assertEquals(Uri.parse(ServiceLocator.baseUrl + "tools/nfc.html"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun chipInfoAndHelpSettings() {
        while (ui.broadcast != null) vm.dismissBroadcast()
        vm.dismissUpdate()
        click("标签型号参数")
        // Choosing a chip shows its parameters and stores it in settings as the chip override.
        click("NTAG215")
        compose.onNodeWithText("NTAG215 参数与限制").assertExists()
        compose.onNodeWithText("504 字节").assertExists()
        assertEquals("NTAG215", ServiceLocator.settings.chipOverride)
        click("返回")

        click("使用说明")
        compose.onNodeWithText(ServiceLocator.baseUrl).assertExists()
        compose.onNodeWithText("0.1.249 (249)").assertExists()
        // Dark theme is on at start. The help page's only toggle turns it off in both ui state and
        // settings.
        assertTrue(ui.darkTheme)
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertFalse(ui.darkTheme)
        assertFalse(ServiceLocator.settings.darkTheme)
    }
}
