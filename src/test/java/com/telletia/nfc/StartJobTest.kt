/*
 * Checks what the app shows on start: the home screen, the results of the background catalog,
 * update and broadcast checks, and how the title follows navigation. It also checks the cards for
 * NFC switched off or missing. NFC state is changed through Robolectric shadows, either before
 * start or between lifecycle steps.
 */
package com.telletia.nfc

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.nfc.NfcAdapter

class StartJobTest : AppTestBase() {
    /**
     * Empty, so no settings are changed before start.
     */
    override fun beforeStart(settings: com.telletia.nfc.data.SettingsStore) {}

    @Test
    fun startShowsHomeAndRunsBackgroundChecks() {
        compose.onNodeWithText("标签管理工具台").assertIsDisplayed()
        compose.onNodeWithText("ClearFLOW NFC").assertIsDisplayed()
        // catalog refresh, update check and broadcast check all answered from the backend
        waitForText("当前 15 项")
        waitForText("发现新版本 0.1.250")
        waitUntil { ui.broadcast?.id == "b-2" }
        assertEquals(1, ui.broadcastRemaining)
    }

    @Test
    fun titleFollowsRouteAndNfcOffCard() {
        click("读取标签")
        compose.onNodeWithText("读取标签").assertIsDisplayed()          // now the title bar's text only
        compose.onNodeWithText("标签管理工具台").assertDoesNotExist()
        // Going back returns to home before the adapter is switched off.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        // Stepping down to STARTED and back to RESUMED makes the activity resume again, so the NFC
        // state is read anew.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("NFC 未开启")
    }
}

/** The start on a device without NFC. */
class NoNfcStartJobTest : AppTestBase() {
    override fun beforeStart(settings: com.telletia.nfc.data.SettingsStore) {
        // Removes NFC both as adapter hardware and as a package-manager feature before the app
        // starts.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(false)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, false)
    }

    @Test
    fun showsNfcNotSupported() {
        waitForText("当前设备不支持 NFC。")
        assertEquals(false, ui.nfcPresent)
    }
}
